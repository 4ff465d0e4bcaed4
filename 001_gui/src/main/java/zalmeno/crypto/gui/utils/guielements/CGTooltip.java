package zalmeno.crypto.gui.utils.guielements;

import java.util.function.Supplier;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

/**
 * Hidden tooltip box whose HTML comes from a supplier. The page functions showCGTooltip,
 * showCGTooltipIfOverflow and hideCGTooltip (theme script) show and hide it by its id.
 */
public class CGTooltip extends DivContainer {

	public CGTooltip(String id, DOMElement parent, View view, Supplier<String> content) {
		super(id, parent, view);
		addClass("cg-tooltip");
		setContent(content);
	}

	/** Replaces the content with what the supplier gives now. */
	public void setContent(Supplier<String> content) {
		String html = content == null ? null : content.get();
		setInnerHTML(html == null ? "" : html);
	}
}
