// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** A tr. */
public class TableRow extends DOMElement {

    public TableRow(String id, TableBody parent, View v) {
        super(v, id, "tr", null, parentRef(parent));
    }

    /** Puts the cell (created inside this row) at the end, so cells follow the order added. */
    public void addCell(TableBodyCell c) {
        op("__cg.put(" + ref() + "," + c.ref() + ");");
    }
}
