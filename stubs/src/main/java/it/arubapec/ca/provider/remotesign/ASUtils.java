// Stand-in for the remote signature library's client (it.arubapec.ca.provider.remotesign.ASUtils).
// It talks to the remote signature service (the stand-in one runs on 127.0.0.1, see stubs.HostStandIns)
// at UserData's first server, then its second: OTP delivery methods, OTP requests, password change,
// and signing sessions whose key store signs on the service with the signing PIN.
package it.arubapec.ca.provider.remotesign;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.arubapec.ca.utils.UserData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Protocol: POST of form fields to &lt;server&gt;/&lt;operation&gt;; the answer is "key=value" lines
 * (java.util.Properties) with "code" = "0000" on success, otherwise an ACPException code and
 * "message".
 */
public final class ASUtils {

	private static final int TIMEOUT_MS = 10000;

	private ASUtils() {
	}

	/**
	 * The OTP delivery methods of the account ("ARUBACALL", "SMS"); empty when the service cannot
	 * be reached or refuses the account. The password may be expired.
	 */
	public static String[] auth_methods(UserData user, NetworkConfig networkConfig, Object reserved) {
		try {
			String methods = call(servers(user), networkConfig, "auth_methods", account(user)).get("methods");
			return methods == null || methods.isEmpty() ? new String[0] : methods.split(",");
		} catch (ACPException e) {
			return new String[0];
		}
	}

	/** Replaces the (possibly expired) password of the account; the OTP must have been requested first. */
	public static void changePassword(UserData user, NetworkConfig networkConfig, String newPassword, String otp)
			throws ACPException {
		Map<String, String> params = account(user);
		params.put("new_password", newPassword == null ? "" : newPassword);
		params.put("otp", otp == null ? "" : otp);
		call(servers(user), networkConfig, "change_password", params);
		user.setPassword(newPassword);
	}

	/**
	 * Asks the service to send an OTP by "ARUBACALL" or "SMS". Returns "OK", a text ending in
	 * "KO-no sendable credential" when the account has no such method, or another text (with the
	 * error code) on failure. Never null.
	 */
	public static String sendCredential(UserData user, NetworkConfig networkConfig, String method) {
		Map<String, String> params = account(user);
		params.put("method", method == null ? "" : method);
		try {
			return call(servers(user), networkConfig, "send_otp", params).getOrDefault("result", "OK");
		} catch (ACPException e) {
			return e.getMessage();
		}
	}

	/**
	 * Opens a signing session with the password and the OTP, and returns its key store: one key
	 * entry (the account's signing certificate and chain). The key's password is the signing PIN,
	 * checked by the service at each signature (a wrong PIN fails the Signature with an ACPException
	 * "0004" as cause). ACPException "0005" when the password has expired.
	 */
	public static KeyStore openSession(UserData user, NetworkConfig networkConfig, String otp) throws ACPException {
		Map<String, String> params = account(user);
		params.put("otp", otp == null ? "" : otp);
		List<String> servers = servers(user);
		Map<String, String> answer = call(servers, networkConfig, "open_session", params);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			List<X509Certificate> chain = new ArrayList<>();
			for (String b64 : answer.getOrDefault("chain", "").split(",")) {
				if (!b64.isEmpty()) {
					chain.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64))));
				}
			}
			if (chain.isEmpty()) {
				throw new ACPException("FFFF", "The service sent no certificate");
			}
			return RemoteSignProvider.keyStore(answer.getOrDefault("alias", user.getUsername()), chain.toArray(new X509Certificate[0]),
					new RemoteSignProvider.Session(servers, networkConfig, answer.get("session")));
		} catch (CertificateException | IllegalArgumentException e) {
			throw new ACPException("FFFF", "Bad certificate from the service: " + e.getMessage());
		}
	}

	private static Map<String, String> account(UserData user) {
		Map<String, String> p = new LinkedHashMap<>();
		p.put("domain", nz(user.getDomain()));
		p.put("user", nz(user.getUsername()));
		p.put("password", nz(user.getPassword()));
		return p;
	}

	private static List<String> servers(UserData user) {
		List<String> s = new ArrayList<>();
		for (String url : new String[] { user.getServerUrl1(), user.getServerUrl2() }) {
			if (url != null && !url.trim().isEmpty()) {
				s.add(url.trim().replaceAll("/+$", ""));
			}
		}
		return s;
	}

	/**
	 * One operation, on the first server that answers. A server that cannot be reached (or answers
	 * outside the protocol) is skipped; none left gives "FFFF".
	 */
	static Map<String, String> call(List<String> servers, NetworkConfig networkConfig, String operation,
			Map<String, String> params) throws ACPException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		String lastError = "no remote signature server configured";
		for (String server : servers) {
			try {
				URI uri = URI.create(server + "/" + operation);
				Proxy proxy = networkConfig == null ? Proxy.NO_PROXY : networkConfig.getProxy(uri, false);
				HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection(proxy);
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(data);
				}
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					lastError = server + " answered HTTP " + conn.getResponseCode();
					continue;
				}
				Properties answer = new Properties();
				try (InputStream in = conn.getInputStream()) {
					answer.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
				}
				String code = answer.getProperty("code");
				if (code == null) {
					lastError = server + " gave no result code";
					continue;
				}
				if (!"0000".equals(code)) {
					throw new ACPException(code, answer.getProperty("message", "refused"));
				}
				Map<String, String> result = new LinkedHashMap<>();
				for (String k : answer.stringPropertyNames()) {
					result.put(k, answer.getProperty(k));
				}
				return result;
			} catch (IOException | IllegalArgumentException e) {
				lastError = server + ": " + e.getMessage();
			}
		}
		throw new ACPException("FFFF", "KO-connection problem (" + lastError + ")");
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
