// Stand-in for the licence client's error codes (it.arubapec.armpclient.exception.LicensingErrorDefines).
package it.arubapec.armpclient.exception;

public final class LicensingErrorDefines {

	/** The licence exists but was deactivated. The stand-in client never reports this code. */
	public static final String LICENSE_NOT_ACTIVE = "LICENSE_NOT_ACTIVE";

	private LicensingErrorDefines() {
	}
}
