// Stand-in for the validation library's XmlParserUtils (zalmeno.validator.parser.utils): the XML detector:
// after an optional BOM and white space, an XML declaration, a comment or a root element (nothing is
// parsed). Throws CapiException only when the input cannot be read.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public final class XmlParserUtils {

	private XmlParserUtils() {
	}

	public static boolean isXML(InputHandler<?> in) throws CapiException {
		return ContentSniffer.isXml(ContentSniffer.head(in));
	}
}
