// Part of the stand-in for the validation library's results (zalmeno.validator.bean): one checked signature
// (CAdES signer, PAdES signature, XAdES signature): crypto validity (content digest and signature value),
// whether the signed content was available, the signer's checked certificate, the claimed signing time, the
// time stamps over it, its counter-signatures and the qualified flag (QcCompliance statement of the signer).
package zalmeno.validator.bean;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ValidatedSignature {

	private final boolean signatureValid;
	private final boolean contentFound;
	private final ValidatedCertificate signer;
	private final Date signingTime;
	private final List<ValidatedTimestamp> timestamps;
	private final List<ValidatedSignature> counterSignatures;
	private final boolean qualified;
	private final String errorMessage;

	public ValidatedSignature(boolean signatureValid, boolean contentFound, ValidatedCertificate signer, Date signingTime,
			List<ValidatedTimestamp> timestamps, List<ValidatedSignature> counterSignatures, boolean qualified, String errorMessage) {
		this.signatureValid = signatureValid;
		this.contentFound = contentFound;
		this.signer = signer;
		this.signingTime = signingTime;
		this.timestamps = timestamps == null ? Collections.emptyList() : Collections.unmodifiableList(timestamps);
		this.counterSignatures = counterSignatures == null ? Collections.emptyList() : Collections.unmodifiableList(counterSignatures);
		this.qualified = qualified;
		this.errorMessage = errorMessage;
	}

	public boolean isSignatureValid() {
		return signatureValid;
	}

	public boolean isContentFound() {
		return contentFound;
	}

	/** The signer's certificate with its chain; null when the signature names none that can be found. */
	public ValidatedCertificate getSigner() {
		return signer;
	}

	/** The signing time the signature claims, or null. */
	public Date getSigningTime() {
		return signingTime;
	}

	public List<ValidatedTimestamp> getTimestamps() {
		return timestamps;
	}

	public List<ValidatedSignature> getCounterSignatures() {
		return counterSignatures;
	}

	public boolean isQualified() {
		return qualified;
	}

	/** Why the signature is not valid, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** The signature value and content digest hold and the signer's certificate is valid. */
	public boolean isValid() {
		return signatureValid && signer != null && signer.isValid();
	}
}
