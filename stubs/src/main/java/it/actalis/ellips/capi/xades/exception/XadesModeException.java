// Stand-in for the crypto library's XAdES mode error (it.actalis.ellips.capi.xades.exception.XadesModeException):
// the input does not allow the asked signature mode; getPermit_mode() names the mode it allows (the
// caller retries with it), or null.
package it.actalis.ellips.capi.xades.exception;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.signature.SignatureMode;

public class XadesModeException extends CapiException {

	private static final long serialVersionUID = 1L;

	private final SignatureMode permitMode;

	public XadesModeException(String message, SignatureMode permitMode) {
		super(message, 1004);
		this.permitMode = permitMode;
	}

	public SignatureMode getPermit_mode() {
		return permitMode;
	}
}
