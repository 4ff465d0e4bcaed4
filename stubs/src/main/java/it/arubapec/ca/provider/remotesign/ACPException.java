// Stand-in for the remote signature library's exception (it.arubapec.ca.provider.remotesign.ACPException):
// the error code the remote signature service answered.
package it.arubapec.ca.provider.remotesign;

/**
 * Codes: "0001" unknown user or domain, "0002" invalid credentials (wrong password), "0003"
 * invalid or used-up OTP, "0004" wrong signing PIN, "0005" password expired (change it with
 * ASUtils.changePassword), "0006" signing session expired, "0007" new password refused, "0008" no such OTP delivery method
 * ("KO-no sendable credential"), "0009"
 * certificate revoked or suspended, "FFFF" no server could be reached.
 */
public class ACPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public ACPException(String code, String message) {
		super(code + ": " + message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
