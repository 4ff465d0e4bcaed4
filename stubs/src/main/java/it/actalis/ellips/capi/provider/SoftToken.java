// Stand-in for the crypto library's software token (it.actalis.ellips.capi.provider.SoftToken):
// a PKCS#12 file and its PIN. The file must be PKCS#12 (else CapiException 10035); the PIN is checked
// when the keys are first needed, like a smartcard login (a wrong PIN is CapiException 10036).
package it.actalis.ellips.capi.provider;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.pkcs.PKCS12PfxPdu;

public class SoftToken implements TokenSpi {

	private final byte[] p12;
	private final char[] pin;
	private Map<X509Certificate, PrivateKey> keys;

	/** Reads the whole PKCS#12 file; the caller closes the stream. */
	public SoftToken(InputStream p12, String pin) throws IOException, CapiException {
		if (p12 == null || pin == null) {
			throw new CapiException("PKCS#12 stream and PIN are required", 1001);
		}
		this.p12 = p12.readAllBytes();
		this.pin = pin.toCharArray();
		try {
			new PKCS12PfxPdu(this.p12);
		} catch (IOException | RuntimeException e) {
			CapiException ce = new CapiException("Not a PKCS#12 file", 10035);
			ce.initCause(e);
			throw ce;
		}
	}

	@Override
	public synchronized Map<X509Certificate, PrivateKey> getKeys() throws CapiException {
		if (keys != null) {
			return keys;
		}
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(p12), pin);
		} catch (IOException e) {
			// The JDK reports a failed MAC check (wrong password) as an IOException caused by
			// UnrecoverableKeyException.
			CapiException ce = e.getCause() instanceof UnrecoverableKeyException
					? new CapiException("PKCS#12 PIN_INCORRECT", 10036)
					: new CapiException("Cannot read the PKCS#12 file: " + e.getMessage(), 10035);
			ce.initCause(e);
			throw ce;
		} catch (GeneralSecurityException e) {
			CapiException ce = new CapiException("Cannot read the PKCS#12 file: " + e.getMessage(), 10035);
			ce.initCause(e);
			throw ce;
		}
		Map<X509Certificate, PrivateKey> found = new LinkedHashMap<>();
		try {
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (!ks.isKeyEntry(alias) || !(ks.getCertificate(alias) instanceof X509Certificate)) {
					continue;
				}
				Key key = ks.getKey(alias, pin);
				if (key instanceof PrivateKey) {
					found.put((X509Certificate) ks.getCertificate(alias), (PrivateKey) key);
				}
			}
		} catch (UnrecoverableKeyException e) {
			CapiException ce = new CapiException("PKCS#12 PIN_INCORRECT", 10036);
			ce.initCause(e);
			throw ce;
		} catch (GeneralSecurityException e) {
			CapiException ce = new CapiException("Cannot read the PKCS#12 keys: " + e.getMessage(), 10040);
			ce.initCause(e);
			throw ce;
		}
		if (found.isEmpty()) {
			throw new CapiException("No private key in the PKCS#12 file", 10021);
		}
		keys = Collections.unmodifiableMap(found);
		return keys;
	}
}
