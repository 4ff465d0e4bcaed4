// Stand-in for the crypto library's signature operation (it.actalis.ellips.capi.signature.SignatureOperation):
// a new signature, a further (parallel) signature on a signed file, or a counter-signature of one signer.
package it.actalis.ellips.capi.signature;

public enum SignatureOperation {
	NEW_SIGN, ADD_SIGN, COUNTER_SIGN
}
