// Stand-in for the crypto library's settable ASiC options (it.actalis.ellips.capi.asic.MutableASiCOptions):
// the container format (ASiC-S or ASiC-E) and the signature kind (CAdES).
package it.actalis.ellips.capi.asic;

import it.actalis.ellips.capi.asic.generator.ASiCOptions;

public class MutableASiCOptions extends ASiCOptions {

	public MutableASiCOptions() {
	}

	public void setFormat(ASiCFormat format) {
		this.format = format;
	}

	public void setSignatureType(ASiCSignatureType signatureType) {
		this.signatureType = signatureType;
	}
}
