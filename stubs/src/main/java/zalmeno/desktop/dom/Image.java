// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** An img. */
public class Image extends DOMElement {

    public Image(String id, DOMElement parent, View v) {
        super(v, id, "img", null, parentRef(parent));
    }

    public Image(String id, View v, boolean detached) {
        super(v, id, "img", null, "false");
    }

    /** The source (data: URIs included); null or "" removes it. */
    public void setSource(String src) {
        op(src == null || src.isEmpty() ? ref() + ".removeAttribute('src');" : ref() + ".src=" + str(src) + ";");
    }
}
