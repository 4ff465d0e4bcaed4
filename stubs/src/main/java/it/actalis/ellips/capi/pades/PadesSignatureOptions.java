// Stand-in for the crypto library's PAdES options (it.actalis.ellips.capi.pades.PadesSignatureOptions):
// the common signature options plus the profile, the visible appearance (none = invisible signature),
// the reason, location and field name written in the PDF signature, and whether PDF/A must be kept.
package it.actalis.ellips.capi.pades;

import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.SignatureOptions;

public class PadesSignatureOptions extends SignatureOptions {

	PdfProfile profile = PdfProfile.PADES;
	CapiPDFApparence apparence;
	String location;
	String reason;
	String fieldName;
	boolean preservePdfA;

	public PadesSignatureOptions() {
	}

	public void setProfile(PdfProfile profile) {
		this.profile = profile;
	}

	public void setApparence(CapiPDFApparence apparence) {
		this.apparence = apparence;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setPreservePdfA(boolean preservePdfA) {
		this.preservePdfA = preservePdfA;
	}
}
