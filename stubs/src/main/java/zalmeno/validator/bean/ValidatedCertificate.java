// Stand-in for the validation library's checked certificate (zalmeno.validator.bean.ValidatedCertificate): one
// certificate of a chain judged at a validation date, linked to its issuer (null at the top of the chain).
// trusted: the chain ends at a trust anchor of the CertDb; corrupted: its signature fails under the issuer's
// key; time-valid: the date lies in [notBefore, notAfter]. Revocation is not checked (offline stand-in), so it
// never fails a certificate.
package zalmeno.validator.bean;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;

import java.security.cert.X509Certificate;
import java.util.Date;

public class ValidatedCertificate {

	private final Certificate cert;
	private final ValidatedCertificate issuer;
	private final boolean trusted;
	private final boolean corrupted;
	private volatile Date validationDate;

	/** A certificate not yet checked: not trusted, judged now. */
	public ValidatedCertificate(Certificate cert) {
		this(cert, null, false, false, null);
	}

	/** Built by the validator; a null date means "now". */
	public ValidatedCertificate(Certificate cert, ValidatedCertificate issuer, boolean trusted, boolean corrupted, Date validationDate) {
		this.cert = cert;
		this.issuer = issuer;
		this.trusted = trusted;
		this.corrupted = corrupted;
		this.validationDate = validationDate;
	}

	public Certificate getCert() {
		return cert;
	}

	/** The issuer's checked certificate; null for a self-signed root or when no issuer was found. */
	public ValidatedCertificate getIssuer() {
		return issuer;
	}

	public String getCertName() {
		return cert.getName();
	}

	public boolean isCertTrusted() throws CapiException {
		return trusted;
	}

	public boolean isCertCorrupted() throws CapiException {
		return corrupted;
	}

	public boolean isCertTimeValid() throws CapiException {
		return timeValid();
	}

	/** Trusted, not corrupted and time-valid, and so is every issuer above it. */
	public boolean isValid() {
		return trusted && !corrupted && timeValid() && (issuer == null || issuer.isValid());
	}

	/** Judges this certificate and its issuers at another date (null = now). */
	public void setValidationDate(Date date) {
		for (ValidatedCertificate c = this; c != null; c = c.issuer) {
			c.validationDate = date;
		}
	}

	private boolean timeValid() {
		X509Certificate x = cert.getInternalCert();
		Date d = validationDate != null ? validationDate : new Date();
		return x != null && !d.before(x.getNotBefore()) && !d.after(x.getNotAfter());
	}
}
