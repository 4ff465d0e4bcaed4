// Stand-in for the crypto library's HTTP credentials (it.actalis.ellips.capi.http.arubautils.URLCredentials):
// user and password sent as HTTP Basic authentication.
package it.actalis.ellips.capi.http.arubautils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class URLCredentials {

	private final String user;
	private final String password;

	/** The last two arguments are further options of the library; the program passes null and they are ignored. */
	public URLCredentials(String user, String password, Object option1, Object option2) {
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
	}

	/** The Authorization header value, or null when no user is set. */
	String basicHeader() {
		if (user.isEmpty()) {
			return null;
		}
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
