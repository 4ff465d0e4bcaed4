// Stand-in for the validation library's DerParserUtils (zalmeno.validator.parser.utils): the DER
// content-type detector: the ContentInfo OID of a file (the TSTInfo OID for a time-stamp token or response
// when inside is set), or null for content that is not DER. Throws CapiException only when the input cannot
// be read.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public final class DerParserUtils {

	private DerParserUtils() {
	}

	public static String retrieveDerID(InputHandler<?> in, boolean inside) throws CapiException {
		return ContentSniffer.derId(ContentSniffer.head(in), inside);
	}
}
