// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.util.function.Supplier;

import zalmeno.desktop.View;

/** A message box (div, class "cg-message"), hidden until {@link #show()}, placed in the viewport. */
public class Message extends DOMElement {

    public Message(String id, DOMElement parent, View v, Supplier<String> content) {
        super(v, id, "div", null, parentRef(parent));
        init(content);
    }

    protected Message(String id, String parentId, View v, Supplier<String> content) {
        super(v, id, "div", null, byId(parentId));
        init(content);
    }

    private void init(Supplier<String> content) {
        op("var m=" + ref() + ";m.className='cg-message';m.style.display='none';m.innerHTML=" + str(html(content)) + ";");
    }

    /** Places the box at x, y px of the viewport. */
    public void setPosition(int x, int y) {
        op("var s=" + ref() + ".style;s.position='fixed';s.left='" + x + "px';s.top='" + y + "px';");
    }

    public void show() {
        setVisible(true);
    }

    /** Sets the whole class attribute. */
    public void setClass(String cls) {
        op(ref() + ".className=" + str(cls == null ? "" : cls) + ";");
    }
}
