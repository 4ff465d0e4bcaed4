// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** A tbody. */
public class TableBody extends DOMElement {

    public TableBody(String id, Table parent, View v) {
        super(v, id, "tbody", null, parentRef(parent));
    }

    /** Puts the row (created inside this body) at the end, so rows follow the order added. */
    public void addRow(TableRow r) {
        op("__cg.put(" + ref() + "," + r.ref() + ");");
    }
}
