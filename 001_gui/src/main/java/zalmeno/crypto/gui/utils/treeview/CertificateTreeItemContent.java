package zalmeno.crypto.gui.utils.treeview;

/**
 * Names of the DOM parts of one node of the certificate-path tree (certificate details). The
 * SELECTION_AREA is the outermost element of a node; ARROW_CONTAINER and ARROW_ICON exist only for
 * nodes that have children.
 */
public enum CertificateTreeItemContent {
	SELECTION_AREA,
	HIGHLIGHTS_AREA,
	ARROW_CONTAINER,
	ARROW_ICON,
	PADDING_DIV,
	HIGHLIGHTS_CONTENT,
	ICONS_CONTAINER,
	MAIN_ICON,
	STATUS_ICON,
	TEXT_CONTENT
}
