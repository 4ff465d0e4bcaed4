// Stand-in for the crypto library's XAdES options (it.actalis.ellips.capi.xades.XadesSignatureOptions):
// the common signature options; the mode defaults to ENVELOPED.
package it.actalis.ellips.capi.xades;

import it.actalis.ellips.capi.signature.SignatureOptions;

public class XadesSignatureOptions extends SignatureOptions {

	public XadesSignatureOptions() {
	}
}
