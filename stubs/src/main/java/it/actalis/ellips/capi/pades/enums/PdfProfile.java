// Stand-in for the crypto library's PDF signature profile (it.actalis.ellips.capi.pades.enums.PdfProfile):
// PADES = a CMS signature with sub-filter ETSI.CAdES.detached.
package it.actalis.ellips.capi.pades.enums;

public enum PdfProfile {
	PADES
}
