// Stand-in for the crypto library's content-encryption choice (it.actalis.ellips.capi.cms.encrypt.EncryptionAlgorithm).
package it.actalis.ellips.capi.cms.encrypt;

public enum EncryptionAlgorithm {
	/** AES with a 256-bit key in CBC mode (CMS id-aes256-CBC). */
	AES256_CBC
}
