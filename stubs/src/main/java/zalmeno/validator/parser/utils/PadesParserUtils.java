// Stand-in for the validation library's PadesParserUtils (zalmeno.validator.parser.utils): the PDF
// detector: %PDF- within the first 1024 bytes. Throws CapiException only when the input cannot be read.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public final class PadesParserUtils {

	private PadesParserUtils() {
	}

	public static boolean isPDF(InputHandler<?> in) throws CapiException {
		return ContentSniffer.isPdf(ContentSniffer.head(in));
	}
}
