package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.provider.remotesign.ACPException;
import it.arubapec.ca.provider.remotesign.ASUtils;
import it.arubapec.ca.utils.UserData;

import java.security.KeyStore;

/**
 * Remote-signature session of the signing step: the account (user and password, with the domain
 * and servers of the settings) set by the signing panel, the OTP requests for that account and
 * the signing session opened with the OTP.
 */
public final class RemoteSignatureHandler {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** How the service delivers the OTP; the name is the service's method name. */
	public enum CredentialType {
		CALL("ARUBACALL"), SMS("SMS");

		private final String method;

		CredentialType(String method) {
			this.method = method;
		}
	}

	private static volatile UserData userData;

	private RemoteSignatureHandler() {
	}

	/**
	 * Sets the account of the session. Domain and servers are read from the settings now
	 * (domain "firma" when unset), as the password-change panel does.
	 */
	public static void setUser(String username, String password) {
		ClientProperties properties = ClientProperties.getInstance();
		UserData data = new UserData();
		data.setDomain(properties.get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"));
		data.setUsername(username);
		data.setPassword(password);
		data.setServerUrl1(properties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ""));
		data.setServerUrl2(properties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ""));
		userData = data;
	}

	/**
	 * Asks the service to send an OTP to the session's user by call or SMS. "OK" on success, a text
	 * ending in "KO-no sendable credential" when the user has no such delivery, another text
	 * (starting with the service's error code) on failure. Never null.
	 */
	public static String sendCredentials(CredentialType type) {
		UserData data = userData;
		if (data == null) {
			return "KO-no remote signature user";
		}
		String result = ASUtils.sendCredential(data, ClientProperties.getInstance().getNetworkConfig(), type.method);
		logger.debug("OTP request by {}: {}", type, result);
		return result == null ? "KO" : result;
	}

	/**
	 * Opens a signing session with the OTP: a key store with one key entry (the user's signing
	 * certificate); the key's password is the signing PIN. ACPException "0005" when the password has
	 * expired, "0002" for wrong credentials, "0003" for a wrong OTP.
	 */
	public static KeyStore openSession(String otp) throws ACPException {
		UserData data = userData;
		if (data == null) {
			throw new ACPException("0001", "KO-no remote signature user");
		}
		return ASUtils.openSession(data, ClientProperties.getInstance().getNetworkConfig(), otp);
	}
}
