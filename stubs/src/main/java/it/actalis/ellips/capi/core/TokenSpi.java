// Stand-in for the crypto library's token interface (it.actalis.ellips.capi.core.TokenSpi):
// a holder of private keys with their certificates, used to open encrypted envelopes.
package it.actalis.ellips.capi.core;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

public interface TokenSpi {

	/**
	 * The token's key pairs: each certificate with its private key. Opening the token (PIN check)
	 * happens here, so a wrong PIN surfaces as a CapiException when the keys are first needed.
	 */
	Map<X509Certificate, PrivateKey> getKeys() throws CapiException;
}
