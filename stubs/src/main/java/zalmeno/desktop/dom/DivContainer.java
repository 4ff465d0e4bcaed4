// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** A div. */
public class DivContainer extends DOMElement {

    /** Created as the last child of the page element with id parentId. */
    public DivContainer(String id, String parentId, View v) {
        super(v, id, "div", null, byId(parentId));
    }

    public DivContainer(String id, DOMElement parent, View v) {
        super(v, id, "div", null, parentRef(parent));
    }

    /** Created outside the page, to be attached later with appendChild. */
    public DivContainer(String id, View v, boolean detached) {
        super(v, id, "div", null, "false");
    }

    /** Appends HTML after the current content. */
    public void addHTMLtoElement(String html) {
        op(ref() + ".insertAdjacentHTML('beforeend'," + str(html == null ? "" : html) + ");");
    }
}
