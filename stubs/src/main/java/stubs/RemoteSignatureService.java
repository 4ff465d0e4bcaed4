// Part of the host stand-ins (see HostStandIns): stands in for the remote signature service. It
// holds the test users' signing keys and answers the protocol of the stand-in client
// it.arubapec.ca.provider.remotesign.ASUtils: OTP delivery methods, OTPs "sent" by call or SMS
// (printed on this console instead), password check, expiry and change, signing sessions opened
// with password + OTP, and signatures made with the signing PIN.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final class RemoteSignatureService implements HttpHandler {

	private static final long OTP_LIFE_MS = 5 * 60 * 1000L;
	private static final long SESSION_LIFE_MS = 10 * 60 * 1000L;

	private static final class Account {
		final TestPki.User user;
		String password;
		boolean expired;
		String otp;
		long otpUntil;

		Account(TestPki.User user) {
			this.user = user;
			this.password = user.remotePassword;
			this.expired = user.passwordExpired;
		}
	}

	private static final class Session {
		final Account account;
		final long until;

		Session(Account account, long until) {
			this.account = account;
			this.until = until;
		}
	}

	/** A refusal carrying the protocol's error code. */
	private static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final String domain;
	private final X509Certificate root;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	RemoteSignatureService(TestPki pki, String domain) {
		this.domain = domain;
		this.root = pki.root;
		for (TestPki.User u : pki.users) {
			accounts.put(u.remoteUser, new Account(u));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String op = path.substring(path.lastIndexOf('/') + 1);
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			Map<String, String> in = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Properties out = new Properties();
			try {
				synchronized (this) {
					answer(op, in, out);
				}
				out.setProperty("code", "0000");
			} catch (Refusal r) {
				out.clear();
				out.setProperty("code", r.code);
				out.setProperty("message", r.getMessage());
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				out.clear();
				out.setProperty("code", "0001");
				out.setProperty("message", "KO-" + e.getMessage());
			}
			StringWriter w = new StringWriter();
			out.store(w, null);
			byte[] body = w.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} finally {
			ex.close();
		}
	}

	private void answer(String op, Map<String, String> in, Properties out) throws Refusal, GeneralSecurityException {
		long now = System.currentTimeMillis();
		switch (op) {
		case "auth_methods":
			out.setProperty("methods", account(in).user.otpMethods);
			break;
		case "send_otp": {
			Account a = account(in);
			String method = in.getOrDefault("method", "");
			if (method.isEmpty() || !("," + a.user.otpMethods + ",").contains("," + method + ",")) {
				throw new Refusal("0008", "KO-no sendable credential");
			}
			a.otp = String.format("%06d", random.nextInt(1000000));
			a.otpUntil = now + OTP_LIFE_MS;
			System.out.println("[remote signature] " + ("SMS".equals(method) ? "SMS" : "call") + " to " + a.user.remoteUser
					+ ": OTP " + a.otp + " (valid 5 minutes, once)");
			out.setProperty("result", "OK");
			break;
		}
		case "change_password": {
			Account a = account(in);
			useOtp(a, in.get("otp"), now);
			String pw = in.getOrDefault("new_password", "");
			if (pw.length() < 8 || pw.equals(a.password)) {
				throw new Refusal("0007", "KO-the new password must have 8 characters or more and differ from the old one");
			}
			a.password = pw;
			a.expired = false;
			System.out.println("[remote signature] password of " + a.user.remoteUser + " changed");
			break;
		}
		case "open_session": {
			Account a = account(in);
			if (a.expired) {
				throw new Refusal("0005", "KO-password expired");
			}
			useOtp(a, in.get("otp"), now);
			String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			sessions.values().removeIf(s -> s.until < now);
			sessions.put(token, new Session(a, now + SESSION_LIFE_MS));
			out.setProperty("session", token);
			out.setProperty("alias", a.user.remoteUser);
			Base64.Encoder b64 = Base64.getEncoder();
			out.setProperty("chain", b64.encodeToString(a.user.signCert.getEncoded()) + "," + b64.encodeToString(root.getEncoded()));
			break;
		}
		case "sign": {
			Session s = sessions.get(in.getOrDefault("session", ""));
			if (s == null || s.until < now) {
				throw new Refusal("0006", "KO-signing session expired, log in again");
			}
			if (!s.account.user.remotePin.equals(in.get("pin"))) {
				throw new Refusal("0004", "KO-wrong signing PIN");
			}
			Signature sig = Signature.getInstance("NONEwithRSA");
			sig.initSign(s.account.user.signKey);
			sig.update(Base64.getDecoder().decode(in.getOrDefault("data", "")));
			out.setProperty("signature", Base64.getEncoder().encodeToString(sig.sign()));
			break;
		}
		default:
			throw new Refusal("0001", "KO-unknown operation " + op);
		}
	}

	/** The account named in the request, checked against its password (an expired one still counts here). */
	private Account account(Map<String, String> in) throws Refusal {
		Account a = accounts.get(in.getOrDefault("user", ""));
		if (a == null || !domain.equals(in.getOrDefault("domain", ""))) {
			throw new Refusal("0001", "KO-unknown user or domain");
		}
		if (!a.password.equals(in.get("password"))) {
			throw new Refusal("0002", "KO-invalid credentials");
		}
		return a;
	}

	private static void useOtp(Account a, String otp, long now) throws Refusal {
		boolean ok = a.otp != null && a.otp.equals(otp) && now <= a.otpUntil;
		if (!ok) {
			throw new Refusal("0003", "KO-invalid OTP");
		}
		a.otp = null;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}
}
