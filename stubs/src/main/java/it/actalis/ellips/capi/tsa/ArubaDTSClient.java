// Stand-in for the crypto library's time-stamp client (it.actalis.ellips.capi.tsa.ArubaDTSClient): stamps
// signatures (levels T and LT) at the TSA of a TSAData, through the program's network settings.
package it.actalis.ellips.capi.tsa;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.signature.TSAClient;

import org.bouncycastle.tsp.TimeStampToken;

import zalmeno.dts.util.IllegalParamException;

public class ArubaDTSClient extends TSAClient {

	private final TSAData data;
	private final NetworkConfig net;

	public ArubaDTSClient(TSAData data, NetworkConfig net) throws IllegalParamException {
		if (data == null || data.url.isEmpty()) {
			throw new IllegalParamException("The TSA address is not set");
		}
		this.data = data;
		this.net = net;
	}

	@Override
	protected TimeStampToken stamp(byte[] content, boolean certReq, String policy) throws CapiException {
		return TSAUtil.request(TSAUtil.sha256(content), certReq, policy, data, net);
	}
}
