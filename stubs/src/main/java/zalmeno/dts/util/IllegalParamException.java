// Stand-in for the validation library's parameter error (zalmeno.dts.util.IllegalParamException):
// thrown by the crypto stand-ins when an option they need is missing or wrong (e.g. no TSA URL).
package zalmeno.dts.util;

public class IllegalParamException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalParamException(String message) {
		super(message);
	}

	public IllegalParamException(String message, Throwable cause) {
		super(message, cause);
	}
}
