// Stand-in for the crypto library's ASiC container options supertype (the type
// ASiCGeneratorOptions.setAsicOpts takes; asic.MutableASiCOptions is the settable one): container
// format and signature kind, read by the ASiC generator.
package it.actalis.ellips.capi.asic.generator;

import it.actalis.ellips.capi.asic.ASiCFormat;
import it.actalis.ellips.capi.asic.ASiCSignatureType;

public abstract class ASiCOptions {

	protected ASiCFormat format;
	protected ASiCSignatureType signatureType = ASiCSignatureType.CADES;

	protected ASiCOptions() {
	}
}
