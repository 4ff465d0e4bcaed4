// Stand-in for the crypto library's digest algorithm choice (it.actalis.ellips.capi.signature.DigestAlgorithm).
package it.actalis.ellips.capi.signature;

public enum DigestAlgorithm {
	SHA256
}
