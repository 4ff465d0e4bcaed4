// Stand-in for the crypto library's PKI disclosure statement entry (it.actalis.ellips.capi.core.qc.PdsLocation):
// URL and language of one QcPDS location.
package it.actalis.ellips.capi.core.qc;

public class PdsLocation {

	private final String url;
	private final String language;

	public PdsLocation(String url, String language) {
		this.url = url;
		this.language = language;
	}

	public String getUrl() {
		return url;
	}

	public String getLanguage() {
		return language;
	}
}
