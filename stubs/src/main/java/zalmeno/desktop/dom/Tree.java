// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zalmeno.desktop.View;

/** The root container of a tree of {@link TreeNode}s (class "cg-tree"). */
public class Tree extends DOMElement {

    private final List<TreeNode> children = new CopyOnWriteArrayList<>();

    public Tree(String id, DOMElement parent, View v) {
        super(v, id, "div", null, parentRef(parent));
        addClass("cg-tree");
    }

    /** Registers a top-level node (its element is already inside the tree). */
    public void addChild(TreeNode n) {
        children.add(n);
    }
}
