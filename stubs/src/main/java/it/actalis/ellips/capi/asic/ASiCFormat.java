// Stand-in for the crypto library's ASiC container kind (it.actalis.ellips.capi.asic.ASiCFormat):
// SIMPLE = ASiC-S (one data file), EXTENDED = ASiC-E (several data files and a manifest).
package it.actalis.ellips.capi.asic;

public enum ASiCFormat {
	SIMPLE, EXTENDED
}
