package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.model.Status;

import it.actalis.ellips.capi.core.msg.LanguagesCode;

/**
 * Text shown for a failed file in the encrypt and signature outcome panels. Same rules as the
 * time-stamp form's ErrorCodeUtils, whose table of CAPI error codes (and bundle) it uses: the
 * message carried by a TSA exception in the given language, else the text of the error code, else
 * the status description, else the code as a number. Never null.
 */
public final class ErrorCodeUtils {

	private ErrorCodeUtils() {
	}

	public static String translate(Status status, LanguagesCode language) {
		if (status == null) {
			return "";
		}
		// A status without a code (-1, e.g. an IOException) shows its own description rather than "-1".
		if (status.getErrorCode() == -1 && status.getDescription() != null && !status.getDescription().isEmpty()) {
			return status.getDescription();
		}
		return zalmeno.crypto.gui.timestamp.utils.ErrorCodeUtils.translate(status, language);
	}
}
