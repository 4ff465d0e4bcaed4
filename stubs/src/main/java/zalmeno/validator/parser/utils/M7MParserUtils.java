// Stand-in for the validation library's M7MParserUtils (zalmeno.validator.parser.utils): the M7M detector:
// a MIME multipart message with a pkcs7-mime or time-stamp part. Throws CapiException only when the input
// cannot be read.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public final class M7MParserUtils {

	private M7MParserUtils() {
	}

	public static boolean isM7M(InputHandler<?> in) throws CapiException {
		return ContentSniffer.isM7M(ContentSniffer.head(in));
	}
}
