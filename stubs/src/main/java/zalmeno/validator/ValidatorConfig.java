// Stand-in for the validation library's configuration (zalmeno.validator.ValidatorConfig): the trust store
// (CertDb) and the network settings. This stand-in checks no revocation (it works offline), so the network
// settings are only kept.
package zalmeno.validator;

import zalmeno.tsl.CertDb;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.ProxyAutenticator;

public class ValidatorConfig {

	private volatile CertDb certDb;
	private volatile ProxyAutenticator proxyAuthenticator;
	private volatile NetworkConfig netConfiguration;

	public ValidatorConfig() {
	}

	public void setCertDb(CertDb certDb) {
		this.certDb = certDb;
	}

	public CertDb getCertDb() {
		return certDb;
	}

	public void setProxyAuthenticator(ProxyAutenticator proxyAuthenticator) {
		this.proxyAuthenticator = proxyAuthenticator;
	}

	public void setNetConfiguration(NetworkConfig netConfiguration) {
		this.netConfiguration = netConfiguration;
	}

	/** The network settings, for the TSA calls of TSDUtils.createTsd. */
	public NetworkConfig getNetConfiguration() {
		return netConfiguration;
	}
}
