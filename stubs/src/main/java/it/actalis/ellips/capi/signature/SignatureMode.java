// Stand-in for the crypto library's signature mode (it.actalis.ellips.capi.signature.SignatureMode):
// ENVELOPING = the signature holds the content, ENVELOPED = the content holds the signature (XML),
// DETACHED = the signature is apart from the content.
package it.actalis.ellips.capi.signature;

public enum SignatureMode {
	ENVELOPING, ENVELOPED, DETACHED
}
