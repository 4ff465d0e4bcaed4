// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** A span. */
public class SpanContainer extends DOMElement {

    public SpanContainer(String id, DOMElement parent, View v) {
        super(v, id, "span", null, parentRef(parent));
    }

    public SpanContainer(String id, View v, boolean detached) {
        super(v, id, "span", null, "false");
    }
}
