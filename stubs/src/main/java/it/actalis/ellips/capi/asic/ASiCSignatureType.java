// Stand-in for the crypto library's ASiC signature kind (it.actalis.ellips.capi.asic.ASiCSignatureType):
// CADES = detached CMS signatures under META-INF.
package it.actalis.ellips.capi.asic;

public enum ASiCSignatureType {
	CADES
}
