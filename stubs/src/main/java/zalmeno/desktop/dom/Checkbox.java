// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** An input of type checkbox. */
public class Checkbox extends DOMElement {

    public Checkbox(String id, DOMElement parent, View v) {
        super(v, id, "input", "checkbox", parentRef(parent));
    }

    /** Checks it; with force the change listeners also run before this returns. */
    public void check(boolean force) {
        op(ref() + ".checked=true;");
        if (force) {
            fire("change");
        }
    }

    public void uncheck(boolean force) {
        op(ref() + ".checked=false;");
        if (force) {
            fire("change");
        }
    }

    /** The state the page shows (user clicks included). */
    public boolean isChecked() {
        return Boolean.TRUE.equals(read("!!" + ref() + ".checked"));
    }
}
