// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** An input of type text. */
public class TextInput extends DOMElement {

    public TextInput(String id, DOMElement parent, View v) {
        super(v, id, "input", "text", parentRef(parent));
    }

    /** The value the page holds now (typed or set by page scripts). */
    public String getText() {
        Object v = read(ref() + ".value");
        return v == null ? null : v.toString();
    }

    public void setText(String t) {
        op(ref() + ".value=" + str(t == null ? "" : t) + ";");
    }

    public void setDisable(boolean d) {
        op(ref() + ".disabled=" + d + ";");
    }
}
