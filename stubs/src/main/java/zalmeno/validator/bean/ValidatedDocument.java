// Stand-in for the validation library's checked document (zalmeno.validator.bean.ValidatedDocument): the type
// found from the content (p7m, pdf, xml, asic, tsd, tsr, m7m or unsigned), the signatures and time stamps
// found in it, the documents nested in it (signed content of a p7m, tsd, m7m or ASiC) and the extracted content.
package zalmeno.validator.bean;

import java.util.Collections;
import java.util.List;

public class ValidatedDocument {

	public static final String UNSIGNED = "unsigned";

	private final String name;
	private final String type;
	private final List<ValidatedSignature> signatures;
	private final List<ValidatedTimestamp> timestamps;
	private final List<ValidatedDocument> innerDocuments;
	private final byte[] content;
	private final String errorMessage;

	public ValidatedDocument(String name, String type, List<ValidatedSignature> signatures, List<ValidatedTimestamp> timestamps,
			List<ValidatedDocument> innerDocuments, byte[] content, String errorMessage) {
		this.name = name;
		this.type = type;
		this.signatures = signatures == null ? Collections.emptyList() : Collections.unmodifiableList(signatures);
		this.timestamps = timestamps == null ? Collections.emptyList() : Collections.unmodifiableList(timestamps);
		this.innerDocuments = innerDocuments == null ? Collections.emptyList() : Collections.unmodifiableList(innerDocuments);
		this.content = content;
		this.errorMessage = errorMessage;
	}

	public String getName() {
		return name;
	}

	/** "p7m", "pdf", "xml", "asic", "tsd", "tsr", "m7m" or "unsigned". */
	public String getType() {
		return type;
	}

	public List<ValidatedSignature> getSignatures() {
		return signatures;
	}

	/** Time stamps of the document itself (TSD, TSR, M7M, PDF DocTimeStamp, ASiC time stamp). */
	public List<ValidatedTimestamp> getTimestamps() {
		return timestamps;
	}

	public List<ValidatedDocument> getInnerDocuments() {
		return innerDocuments;
	}

	/** The signed content (for opening or saving), or null when it is not inside the document. */
	public byte[] getContent() {
		return content;
	}

	/** Why the document could not be read or checked, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * At least one signature or time stamp, every signature (with its counter-signatures and time stamps),
	 * every time stamp and every signed inner document valid, and no error.
	 */
	public boolean isValid() {
		if (errorMessage != null || UNSIGNED.equals(type)) {
			return false;
		}
		boolean any = false;
		for (ValidatedSignature s : signatures) {
			any = true;
			if (!signatureTreeValid(s)) {
				return false;
			}
		}
		for (ValidatedTimestamp t : timestamps) {
			any = true;
			if (!t.isValid()) {
				return false;
			}
		}
		for (ValidatedDocument d : innerDocuments) {
			if (!UNSIGNED.equals(d.getType())) {
				any = true;
				if (!d.isValid()) {
					return false;
				}
			}
		}
		return any;
	}

	private static boolean signatureTreeValid(ValidatedSignature s) {
		if (!s.isValid()) {
			return false;
		}
		for (ValidatedTimestamp t : s.getTimestamps()) {
			if (!t.isValid()) {
				return false;
			}
		}
		for (ValidatedSignature c : s.getCounterSignatures()) {
			if (!signatureTreeValid(c)) {
				return false;
			}
		}
		return true;
	}
}
