// Part of the stand-in for the validation library's results (zalmeno.validator.bean): one checked time stamp
// (RFC 3161 token): its time, the TSA certificate (judged at that time) and whether the token's signature and
// message imprint hold.
package zalmeno.validator.bean;

import java.util.Date;

public class ValidatedTimestamp {

	private final Date genTime;
	private final ValidatedCertificate tsa;
	private final boolean valid;
	private final String errorMessage;

	public ValidatedTimestamp(Date genTime, ValidatedCertificate tsa, boolean valid, String errorMessage) {
		this.genTime = genTime;
		this.tsa = tsa;
		this.valid = valid;
		this.errorMessage = errorMessage;
	}

	public Date getGenTime() {
		return genTime;
	}

	/** The TSA certificate, or null when the token carries none and the CertDb has none. */
	public ValidatedCertificate getTsa() {
		return tsa;
	}

	/** The token's signature verifies and its message imprint matches the time-stamped data. */
	public boolean isValid() {
		return valid;
	}

	/** Why the time stamp is not valid, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}
}
