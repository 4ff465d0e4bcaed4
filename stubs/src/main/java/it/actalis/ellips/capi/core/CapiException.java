// Stand-in for the crypto library's checked exception (it.actalis.ellips.capi.core.CapiException):
// a message plus the numeric error code the program's ErrorCodeUtils translate.
package it.actalis.ellips.capi.core;

public class CapiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CapiException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
