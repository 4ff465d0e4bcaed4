package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;

import java.security.cert.X509Certificate;

/**
 * Classe che estende Certificate mantenendo informazioni sulla sua provenienza.
 *
 */
public class SourcedCertificate extends Certificate {
	/** La provenienza di un certificato */
	public enum CertificateSource {
		/** Il certificato è stato recuperato su LDAP */
		LDAP,
		/** Il certificato è stato caricato da file */
		FILE,
		/** Il certificato è stato caricato da smartcard */
		SMARTCARD
	}

	/**
	 * Set only in the constructors and stored as given, so it may be null.
	 */
	private CertificateSource source;

	/**
	 * @see Certificate#Certificate(X509Certificate)
	 */
	public SourcedCertificate(X509Certificate x509, CertificateSource source) {
		super(x509);
		this.source = source;
	}

	/**
	 * @see Certificate#Certificate(byte[])
	 */
	public SourcedCertificate(byte[] encoding, CertificateSource source)
			throws CapiException {
		// The parent parses the encoding and may throw CapiException before the source is set.
		super(encoding);
		this.source = source;
	}

	/**
	 * @return La provenienza del SourcedCertificate
	 */
	public CertificateSource getSource() {
		return source;
	}
}
