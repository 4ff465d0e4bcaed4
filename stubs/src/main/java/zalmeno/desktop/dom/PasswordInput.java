// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** An input of type password. */
public class PasswordInput extends DOMElement {

    public PasswordInput(String id, DOMElement parent, View v) {
        super(v, id, "input", "password", parentRef(parent));
    }

    /** The value the page holds now. */
    public String getText() {
        Object v = read(ref() + ".value");
        return v == null ? null : v.toString();
    }

    public void setText(String t) {
        op(ref() + ".value=" + str(t == null ? "" : t) + ";");
    }
}
