// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.util.function.Supplier;

import zalmeno.desktop.View;

/** A td whose content is the supplier's HTML. */
public class TableBodyCell extends DOMElement {

    public TableBodyCell(String id, TableRow parent, View v, Supplier<String> html) {
        super(v, id, "td", null, parentRef(parent));
        op(ref() + ".innerHTML=" + str(html(html)) + ";");
    }
}
