// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

/**
 * A tree node: a div (class "cg-treeNode") whose last child is the list of child nodes (a div
 * with id "&lt;id&gt;_childList", class "cg-treeNode-childList"). Content appended to the node goes
 * before that list; clicks inside the child list do not count as clicks on this node. Nodes start
 * expanded.
 */
public class TreeNode extends DOMElement {

    public Object data;

    private final List<TreeNode> children = new CopyOnWriteArrayList<>();
    private volatile boolean expanded = true;
    private volatile Runnable onCollapse;
    private volatile Runnable onExpand;

    public TreeNode(String id, View v, String parentId) {
        super(v, id, "div", null, byId(parentId));
        op("var n=" + ref() + ";n.className='cg-treeNode';var c=document.createElement('div');c.id="
                + str(getChildListId()) + ";c.className='cg-treeNode-childList';n.appendChild(c);n.__cgTail=c;");
    }

    public String getChildListId() {
        return id + "_childList";
    }

    /** Registers a child node (its element is already in this node's child list). */
    public void addChild(TreeNode n) {
        children.add(n);
    }

    public void onDoubleClick(Listener<Event> l) {
        addListener("dblclick", l, false);
    }

    public void onCollapse(Runnable r) {
        this.onCollapse = r;
    }

    public void onExpand(Runnable r) {
        this.onExpand = r;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        expanded = false;
        op(ref() + ".__cgTail.style.display='none';");
        Runnable r = onCollapse;
        if (r != null) {
            r.run();
        }
    }

    public void expand() {
        expanded = true;
        op(ref() + ".__cgTail.style.display='';");
        Runnable r = onExpand;
        if (r != null) {
            r.run();
        }
    }
}
