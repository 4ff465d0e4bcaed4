// Stand-in for the crypto library's signature level (it.actalis.ellips.capi.signature.SignatureLevel):
// BES = no time stamp, T = plus a signature time stamp from the TSA, LT = plus the certificate chain and
// the revocation data (CRLs) needed to validate the signature later.
package it.actalis.ellips.capi.signature;

public enum SignatureLevel {
	BES, T, LT
}
