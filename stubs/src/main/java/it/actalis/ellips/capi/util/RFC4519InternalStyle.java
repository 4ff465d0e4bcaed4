// Stand-in for the crypto library's X.500 name style (it.actalis.ellips.capi.util.RFC4519InternalStyle):
// BouncyCastle's RFC 4519 style, which prints lower-case short names ("cn=...,o=...") and parses them
// back with fromString; oidToDisplayName gives the short name of an attribute type.
package it.actalis.ellips.capi.util;

import org.bouncycastle.asn1.x500.style.RFC4519Style;

public class RFC4519InternalStyle extends RFC4519Style {

	public static final RFC4519InternalStyle INSTANCE = new RFC4519InternalStyle();

	protected RFC4519InternalStyle() {
	}
}
