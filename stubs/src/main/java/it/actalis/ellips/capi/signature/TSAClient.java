// Stand-in for the crypto library's time-stamp client supertype (the type TimeStampOptions.setTSAClient
// takes; tsa.ArubaDTSClient is the one implementation): asks a TSA for an RFC 3161 token over data.
package it.actalis.ellips.capi.signature;

import it.actalis.ellips.capi.core.CapiException;

import org.bouncycastle.tsp.TimeStampToken;

public abstract class TSAClient {

	protected TSAClient() {
	}

	/**
	 * A token whose imprint is the SHA-256 hash of data; policy null or "" = the client's own
	 * policy.
	 */
	protected abstract TimeStampToken stamp(byte[] data, boolean certReq, String policy) throws CapiException;
}
