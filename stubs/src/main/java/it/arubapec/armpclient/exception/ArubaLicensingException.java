// Stand-in for the licence client's exception (it.arubapec.armpclient.exception.ArubaLicensingException):
// a message plus a licensing error code.
package it.arubapec.armpclient.exception;

public class ArubaLicensingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String codeError;

	public ArubaLicensingException(String codeError, String message) {
		super(message);
		this.codeError = codeError;
	}

	public String getCodeError() {
		return codeError;
	}
}
