package zalmeno.crypto.gui.utils.treeview;

import zalmeno.desktop.dom.DOMElement;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The content of one tree node: its DOM parts by key. Built by TreeItemBuilder, which stores it in
 * the node's data field.
 */
public class TreeItem {

	private final String id;
	private final int index;
	private final Object data;
	private final Map<CertificateTreeItemContent, DOMElement> elements;

	TreeItem(String id, int index, Object data, Map<CertificateTreeItemContent, DOMElement> elements) {
		this.id = id;
		this.index = index;
		this.data = data;
		this.elements = Collections.unmodifiableMap(new EnumMap<>(elements));
	}

	/** The part given for the key, or null when it was given none (or null). */
	public DOMElement getElement(CertificateTreeItemContent key) {
		return elements.get(key);
	}

	@Override
	public String toString() {
		return "TreeItem[" + id + ", " + index + (data == null ? "" : ", " + data) + "]";
	}
}
