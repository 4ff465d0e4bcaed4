// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.util.function.Supplier;

import zalmeno.desktop.View;

/** A p whose content is the supplier's HTML. */
public class Paragraph extends DOMElement {

    public Paragraph(String id, DOMElement parent, View v, Supplier<String> html) {
        super(v, id, "p", null, parentRef(parent));
        op(ref() + ".innerHTML=" + str(html(html)) + ";");
    }
}
