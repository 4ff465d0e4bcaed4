// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/** A textarea. */
public class TextArea extends DOMElement {

    public TextArea(String id, String parentId, View v) {
        super(v, id, "textarea", null, byId(parentId));
    }

    public void setColumns(int c) {
        op(ref() + ".cols=" + c + ";");
    }

    public void setRows(int r) {
        op(ref() + ".rows=" + r + ";");
    }

    /** Appends the line and a line break, and scrolls to it. */
    public void println(String line) {
        op("var t=" + ref() + ";t.value+=" + str((line == null ? "" : line) + "\n") + ";t.scrollTop=t.scrollHeight;");
    }
}
