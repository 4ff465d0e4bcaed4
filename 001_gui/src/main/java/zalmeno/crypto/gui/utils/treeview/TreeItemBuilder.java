package zalmeno.crypto.gui.utils.treeview;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.TreeNode;

import java.util.EnumMap;
import java.util.Map;

/**
 * Builds the TreeItem of a TreeNode: build() stores the item in the node's data field and puts the
 * item's SELECTION_AREA element (created detached by the caller) into the node's content, before
 * the node's child list.
 */
public class TreeItemBuilder {

	private final String id;
	private int index;
	private TreeNode parent;
	private Object data;
	private View view;
	private final Map<CertificateTreeItemContent, DOMElement> elements = new EnumMap<>(CertificateTreeItemContent.class);

	private TreeItemBuilder(String id) {
		this.id = id;
	}

	public static TreeItemBuilder newBuilder(String id) {
		return new TreeItemBuilder(id);
	}

	public TreeItemBuilder index(int index) {
		this.index = index;
		return this;
	}

	/** The node the item belongs to. */
	public TreeItemBuilder parent(TreeNode node) {
		this.parent = node;
		return this;
	}

	/** An optional user object kept with the item. */
	public TreeItemBuilder data(Object data) {
		this.data = data;
		return this;
	}

	/** A part of the item; a null element leaves the key without a part. */
	public TreeItemBuilder addContent(DOMElement element, CertificateTreeItemContent key) {
		if (element != null && key != null) {
			elements.put(key, element);
		} else if (key != null) {
			elements.remove(key);
		}
		return this;
	}

	/** The view of the node (the elements are proxies of that view's page). */
	public TreeItemBuilder view(View view) {
		this.view = view;
		return this;
	}

	public TreeItem build() {
		TreeItem item = new TreeItem(id, index, data, elements);
		if (parent != null) {
			parent.data = item;
			DOMElement selectionArea = elements.get(CertificateTreeItemContent.SELECTION_AREA);
			if (selectionArea != null && view != null) {
				parent.appendChild(selectionArea);
			}
		}
		return item;
	}
}
