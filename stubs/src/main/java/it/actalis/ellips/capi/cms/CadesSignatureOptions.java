// Stand-in for the crypto library's CAdES options (it.actalis.ellips.capi.cms.CadesSignatureOptions):
// the common signature options; the mode defaults to ENVELOPING.
package it.actalis.ellips.capi.cms;

import it.actalis.ellips.capi.signature.SignatureOptions;

public class CadesSignatureOptions extends SignatureOptions {

	public CadesSignatureOptions() {
	}
}
