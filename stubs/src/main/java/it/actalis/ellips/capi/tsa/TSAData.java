// Stand-in for the crypto library's TSA account (it.actalis.ellips.capi.tsa.TSAData): the RFC 3161 server
// URL, the user and password sent as HTTP basic authentication, and the policy to ask for ("" = none).
package it.actalis.ellips.capi.tsa;

public class TSAData {

	String user = "";
	String url = "";
	String policy = "";
	String password = "";

	public TSAData() {
	}

	public void setTSAUser(String user) {
		this.user = user == null ? "" : user;
	}

	public void setTSAUrl(String url) {
		this.url = url == null ? "" : url.trim();
	}

	public void setTSAPolicy(String policy) {
		this.policy = policy == null ? "" : policy.trim();
	}

	public void setTSAPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public String getTSAUser() {
		return user;
	}
}
