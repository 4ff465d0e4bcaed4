// Stand-in for the validation library's ZipParserUtils (zalmeno.validator.parser.utils): the ZIP (ASiC)
// detector: a local file header PK 3 4. Throws CapiException only when the input cannot be read.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public final class ZipParserUtils {

	private ZipParserUtils() {
	}

	public static boolean isZip(InputHandler<?> in) throws CapiException {
		return ContentSniffer.isZip(ContentSniffer.head(in));
	}
}
