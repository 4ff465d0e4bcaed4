// Stand-in for the remote signature library's account data (it.arubapec.ca.utils.UserData): who
// signs (domain, user, password) and at which remote signature servers (first, then fallback).
package it.arubapec.ca.utils;

public class UserData {

	private String domain = "firma";
	private String username;
	private String password;
	private String serverUrl1;
	private String serverUrl2;

	public UserData() {
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setServerUrl1(String serverUrl1) {
		this.serverUrl1 = serverUrl1;
	}

	public void setServerUrl2(String serverUrl2) {
		this.serverUrl2 = serverUrl2;
	}

	/** Read by the remote signature client. */
	public String getDomain() {
		return domain;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getServerUrl1() {
		return serverUrl1;
	}

	public String getServerUrl2() {
		return serverUrl2;
	}
}
