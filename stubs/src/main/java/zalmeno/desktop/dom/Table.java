// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** A table. */
public class Table extends DOMElement {

    private TableBody body;

    public Table(String id, DOMElement parent, View v) {
        super(v, id, "table", null, parentRef(parent));
    }

    /** Registers the body (already created inside the table). */
    public void setBody(TableBody b) {
        this.body = b;
    }

    /** Removes every row from the page. */
    public void empty() {
        op("Array.prototype.slice.call(" + ref() + ".rows).forEach(function(r){r.remove();});");
    }
}
