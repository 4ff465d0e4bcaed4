// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** A label. */
public class Label extends DOMElement {

    public Label(String id, String parentId, View v) {
        super(v, id, "label", null, byId(parentId));
    }

    public Label(String id, DOMElement parent, View v) {
        super(v, id, "label", null, parentRef(parent));
    }

    public Label(String id, View v, boolean detached) {
        super(v, id, "label", null, "false");
    }
}
