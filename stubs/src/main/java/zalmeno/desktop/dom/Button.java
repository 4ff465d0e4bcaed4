// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.util.function.Supplier;

import zalmeno.desktop.View;

/** A button (type "button"). */
public class Button extends DOMElement {

    public Button(String id, DOMElement parent, View v, Supplier<String> html) {
        super(v, id, "button", "button", parentRef(parent));
        op(ref() + ".innerHTML=" + str(html(html)) + ";");
    }

    public Button(String id, DOMElement parent, View v) {
        super(v, id, "button", "button", parentRef(parent));
    }

    /** The DOM disabled state (the one page scripts change). */
    public void setDisable(boolean d) {
        op(ref() + ".disabled=" + d + ";");
    }
}
