package zalmeno.crypto.gui.form.certificatedetails;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CertificateUtils;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.crypto.gui.utils.treeview.CertificateTreeItemContent;
import zalmeno.crypto.gui.utils.treeview.TreeItem;
import zalmeno.crypto.gui.utils.treeview.TreeItemBuilder;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.Table;
import zalmeno.desktop.dom.TableBody;
import zalmeno.desktop.dom.TableBodyCell;
import zalmeno.desktop.dom.TableRow;
import zalmeno.desktop.dom.Tree;
import zalmeno.desktop.dom.TreeNode;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.validator.bean.ValidatedCertificate;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.qc.PdsLocation;
import it.actalis.ellips.capi.core.qc.QcKnown;
import it.actalis.ellips.capi.core.qc.QcSimple;
import it.actalis.ellips.capi.core.qc.QcStatement;
import it.actalis.ellips.capi.util.RFC4519InternalStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class CertificateDetailsFormController extends ClosablePanel {

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
	/**
	 * Position i names bit i of the boolean array from getKeyUsage, in X.509 KeyUsage bit order,
	 * from bit 0 digitalSignature to bit 8 decipherOnly. Reordering these names would mislabel the
	 * bits.
	 */
	private static final String[] keyUsageNames = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private DivContainer externalContainer;
	private DivContainer mainContainer;
	private CGMenuBar menuBar;
	private DivContainer optionsContainer;

	private Button generalTabButton;
	private Button detailsTabButton;

	private DivContainer areasContainer;

	private DivContainer detailsArea;

	private DivContainer contentContainer;

	private DivContainer mainDivsContainer;

	private DivContainer whiteBoxWithDetails;
	private DivContainer generaleListContainer;
	private DivContainer generaleDetailsContainer;
	private DivContainer generaleDetailsInnerDiv;

	private DivContainer buttonContainer;
	private Button generaleExportButton;
	private Button generaleCloseButton;

	private DivContainer detailsAreaMainInfo;
	private DivContainer detailsAreaTableContainer;

	private Table detailsTable;
	private TableBody detailsTableBody;

	private DivContainer detailsInfoContainer;
	private DivContainer detailsInfoInnerDiv;

	private DivContainer detailsButtonContainer;
	private Button detailsExportButton;
	private Button detailsCloseButton;

	// Certificate path tree container
	private DivContainer certPathTreeContainer;

	// Validated certificate for which to show the certificate path.
	private ValidatedCertificate validatedCertificate;
	// Selected line in details table.
	private TableRow selectedRow;
	// Dateformat to show the certificate's validity limits
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
	// Observable used to cath the selection of a tree element
	private ObservableObject<TreeNode> selectedNode = null;
	// Selected validated certificate
	private ValidatedCertificate currentCertificate = null;

	// Tree object which contains the certificate path
	private Tree certificateTree;

	private Logger logger;

	private View view;

	private Map<String, String> urlLinks = new HashMap<String, String>();
	private Map<String, Listener> urlListeners = new HashMap<String, Listener>();
	/**
	 * Only grows, so link ids are never reused while the panel exists.
	 */
	private int urlCounter = 0;

	public CertificateDetailsFormController(DivContainer parentContainer, ValidatedCertificate validatedCertificate,
			View view, Logger logger) {
		this.validatedCertificate = validatedCertificate;
		this.view = view;
		this.logger = logger;
		this.view.startBuffering();

		/**
		 * MAIN CONTAINERS
		 */
		// External Container
		externalContainer = new DivContainer("cd_external", parentContainer, view);
		externalContainer.addClass("cd_external");

		// Dummy container for events intercepter (DONT TOUCH THIS BLOCK)
		new DivContainer("cd_dummy", externalContainer, view).addClass("dummy");

		// Main Container
		mainContainer = new DivContainer("cd_mainContainer", externalContainer, view);
		mainContainer.addClass("cd_mainContainer");

		/**
		 * MENU BAR
		 */
		// Menu bar
		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setAppTitle(i18n.get("certificate_details_form__title"))
				.setIsMaximizable(false)
				.setIsMinimizable(false)
				.setParent(mainContainer)
				.setView(view)
				.setOnExitClick(event -> {
					// The menu bar is closed before the panel itself.
					menuBar.close();
					close();
				})
				.build();

		/**
		 * TABS CONTAINER
		 */
		// Tabs container
		areasContainer = new DivContainer("cd_areasContainer", mainContainer, view);
		areasContainer.addClass("cd_tabs_content_container");

		detailsArea = new DivContainer("cd_detailsArea", areasContainer, view);
		detailsArea.setVisible(false);

		/**
		 * CONTENT CONTAINER
		 */
		// Content Container
		contentContainer = new DivContainer("cd_container", areasContainer, view);
		contentContainer.addClass("cd_container");

		mainDivsContainer = new DivContainer("cd_container_mainDivs", contentContainer, view);
		mainDivsContainer.addClass("cd_container_mainDivs");

		/**
		 * Certificate path tree
		 */
		certPathTreeContainer = new DivContainer("cd_certPathArea_TreeContainer", mainDivsContainer, view);
		certPathTreeContainer.addClass("cd_certPathArea_TreeContainer");

		/**
		 * TOP ROW (TABS BUTTONS)
		 */
		// Container for the top buttons of tabs
		optionsContainer = new DivContainer("cd_options_container", mainDivsContainer, view);
		optionsContainer.addClass("cd_tab_buttons_container");

		// Button first tab
		generalTabButton = new Button("generaleTab", optionsContainer, view,
				() -> i18n.get("certificate_details_form__tab_general"));
		generalTabButton.onClick(event -> {
			generalTabButton.addClass("cd_active");
			detailsTabButton.removeClass("cd_active");

			// show generale
			whiteBoxWithDetails.setVisible(true);
			detailsAreaMainInfo.setVisible(false);

		});

		// Button second tab
		detailsTabButton = new Button("dettagliTab", optionsContainer, view,
				() -> i18n.get("certificate_details_form__tab_details"));
		detailsTabButton.onClick(event -> {
			generalTabButton.removeClass("cd_active");
			detailsTabButton.addClass("cd_active");

			// show dettagli
			whiteBoxWithDetails.setVisible(false);
			detailsAreaMainInfo.setVisible(true);

		});

		generalTabButton.addClass("cd_tab_button");
		// The general tab starts active, matching detailsAreaMainInfo starting hidden.
		generalTabButton.addClass("cd_active");
		detailsTabButton.addClass("cd_tab_button");

		/**
		 * WHITE BOX
		 */
		// Container for the entire white box
		whiteBoxWithDetails = new DivContainer("cd_whiteBoxWithDetails", mainDivsContainer, view);
		whiteBoxWithDetails.addClass("cd_whiteBoxWithDetails");

		/**
		 * TAB GENERALE
		 */
		// Container for the list of details in column
		generaleListContainer = new DivContainer("cd_generale_maininfo_innerDiv_list", whiteBoxWithDetails, view);
		generaleListContainer.addClass("cd_generale_maininfo_innerDiv_list");

		/**
		 * DETAILS PANEL
		 */
		// Container for the details panel
		generaleDetailsContainer = new DivContainer("cd_generale_detailsinfo", whiteBoxWithDetails, view);
		generaleDetailsContainer.addClass("cd_generale_detailsinfo");

		// Inner div
		generaleDetailsInnerDiv = new DivContainer("cd_generale_detailsinfo_innerDiv", generaleDetailsContainer, view);
		generaleDetailsInnerDiv.addClass("cd_detailsinfo_innerDiv");

		/**
		 * BUTTONS CONTAINER GENERALE 
		 */
		buttonContainer = new DivContainer("cd_buttonContainer", contentContainer, view);
		buttonContainer.addClass("cd_bottom_buttonContainer");

		generaleExportButton = new Button("cd_generale_esporta", buttonContainer, view,
				() -> i18n.get("certificate_details_form__export"));
		generaleExportButton.addClass("cg-button-secondary");
		generaleExportButton.addClass("cd_button_esporta");
		// currentCertificate is set by the initial selection in buildCertificateTree during
		// construction, so it already holds the shown certificate when these buttons are used.
		generaleExportButton.onClick(event -> exportCertificate(currentCertificate));

		generaleCloseButton = new Button("cd_generale_chiudi", buttonContainer, view,
				() -> i18n.get("certificate_details_form__close"));
		generaleCloseButton.onClick(event -> {
			close();
		});
		generaleCloseButton.addClass("cg-button-secondary");
		generaleCloseButton.addClass("cd_button_chiudi");

		/**
		 * TAB DETTAGLI
		 */
		detailsAreaMainInfo = new DivContainer("cd_detailsArea_maininfo", contentContainer, view);
		detailsAreaMainInfo.addClass("cd_detailsArea_maininfo");
		detailsAreaMainInfo.setVisible(false);

		// Details area table container
		detailsAreaTableContainer = new DivContainer("cd_detailsArea_tableContainer", detailsAreaMainInfo, view);
		detailsAreaTableContainer.addClass("cd_detailsArea_tableContainer");

		// Details area table
		detailsTable = new Table("cd_detailsArea_table", detailsAreaTableContainer, view);
		detailsTable.addClass("cd_detailsArea_table");

		// Dettagli table body
		detailsTableBody = new TableBody("cd_detailsArea_tableBody", detailsTable, view);
		detailsTable.setBody(detailsTableBody);

		/**
		 * DETTAGLI PANNEL
		 */
		// Dettagli details container
		detailsInfoContainer = new DivContainer("cd_detailsArea_detailsInfo", detailsAreaMainInfo, view);
		detailsInfoContainer.addClass("cd_detailsArea_detailsInfo");

		// Dettagli details container inner
		detailsInfoInnerDiv = new DivContainer("cd_detailsArea_detailsinfo_innerDiv", detailsInfoContainer, view);
		detailsInfoInnerDiv.addClass("cd_detailsinfo_innerDiv");

		/**
		 * BUTTONS CONTAINER DETTAGLI
		 */
		detailsButtonContainer = new DivContainer("cd_detailsArea_buttonContainer", detailsArea, view);
		detailsButtonContainer.addClass("cd_bottom_buttonContainer");

		detailsExportButton = new Button("cd_detailsArea_esporta", detailsButtonContainer, view,
				() -> i18n.get("certificate_details_form__export"));
		detailsExportButton.addClass("cg-button-secondary");
		detailsExportButton.addClass("cd_button_esporta");
		detailsExportButton.onClick(event -> exportCertificate(currentCertificate));

		detailsCloseButton = new Button("cd_detailsArea_chiudi", detailsButtonContainer, view,
				() -> i18n.get("certificate_details_form__close"));
		detailsCloseButton.addClass("cg-button-secondary");
		detailsCloseButton.addClass("cd_button_chiudi");
		detailsCloseButton.onClick(event -> {
			close();
		});

		// Actual tree
		certificateTree = new Tree("certificateTree", certPathTreeContainer, view);
		certificateTree.addClass("certificateTree");

		// Tree building runs after this block, since it opens its own buffered block for each
		// node.
		this.view.stopBuffering();

		/**
		 * BASIC EVENTS
		 */
		mainContainer.focus();
		mainContainer.onKeyPress(closeOnEsc);
		buildCertificateTree();
		// Executed only once the tree nodes have been added.
		this.view.execute("scrollToLastCert();");
	}

	/**
	 * Adds to document click listeners for URLs found in details pannels.
	 * Opens URLs in system browser.
	 */
	private void addUrlListeners() {
		for (Map.Entry<String, String> e : urlLinks.entrySet()) {
			// Ids already registered keep their one listener, so a link opens once per click.
			if (this.urlListeners.containsKey(e.getKey())) {
				continue;
			}
			Listener l = event -> GUIUtils.openUrl(e.getValue());

			// The listener instance is kept per id because closeInternal must pass that same
			// instance to removeJavaEventListener.
			this.urlListeners.put(e.getKey(), l);
			DOMElement.addJavaEventListener(view, e.getKey(), DOMEvent.CLICK, l, true);
		}
	}

	/**
	 * Method to populate the left list container with the values to display
	 */
	public void populateGeneraleList() {

		// Resetto l'html e di conseguenza "pulisco il contenitore di liste"
		generaleListContainer.setInnerHTML("<br>");

		// First checks if we have a certificate to display
		// Call the details methods
		String generalInfo = Optional.ofNullable(currentCertificate).map(cert -> {
			// Each helper returns null when its value is missing or unreadable, and appendLine
			// skips nulls, so absent fields leave no empty line. With no current certificate the
			// list holds only the reset "<br>".
			StringBuilder sb = new StringBuilder();
			appendLine(this.issuerCommonNameLine(cert), sb);
			appendLine(this.subjectCommonNameLine(cert), sb);
			appendLine(this.serialNumberLine(cert), sb);
			appendLine(boldLabel(i18n.get("certificate_details_form_details_valid_from"))
					+ this.dateFormat.format(cert.getCert().getInternalCert().getNotBefore()), sb);
			appendLine(boldLabel(i18n.get("certificate_details_form_details_valid_to"))
					+ this.dateFormat.format(cert.getCert().getInternalCert().getNotAfter()), sb);
			appendLine(this.organizationLine(cert), sb);
			appendLine(this.titleLine(cert), sb);
			// getKeyUsage is null when the certificate has no KeyUsage extension, and the whole
			// line is then dropped.
			appendLine(Optional.ofNullable(cert.getCert().getInternalCert().getKeyUsage())
					.map(keyUsage -> {
						StringBuilder sbKeyUsage = new StringBuilder();
						sbKeyUsage.append(boldLabel(i18n.get("certificate_details_form_details_key_usage")));
						appendKeyUsage(sbKeyUsage, keyUsage);
						return sbKeyUsage.toString();
					}).orElse(null), sb
					);
			return sb.toString();
		}).orElse("");

		// and then populate them with the appropriate values
		generaleListContainer.addHTMLtoElement(generalInfo);

	}

	/**
	 * Populates the "Dettagli" tabs' tabel taking as argument a LinkedHashmap
	 * for those details where the key is the actual parameter name and the
	 * value is the value of the parameter
	 */
	public void populateDettagliTable(LinkedHashMap<List<String>, String> dettagli) {

		// Resetto la tabella e il relativo dettaglio
		detailsTable.empty();

		// The table and the side detail are both reset, so a previous certificate's detail does
		// not stay on screen.
		detailsInfoInnerDiv.setInnerHTML("");

		int rowId = 0;

		// Each key supplies the two cell texts, and its map value is the HTML shown as the detail
		// on click. Row ids restart at 0 on every rebuild, so they are unique only within one
		// table build.
		for (List<String> detailsList : dettagli.keySet()) {

			// CREO LA RIGA
			TableRow dettagliRow = new TableRow("cd_detailsArea_table_row_" + rowId, detailsTableBody, view);

			// CELLA PER IL NAME
			// (using lambda)
			TableBodyCell detailsCellHeader = new TableBodyCell("dettagli_name_cell_" + rowId, dettagliRow, view,
					() -> detailsList.get(0));
			detailsCellHeader.addClass("cd_detailsArea_tableCell");

			// aggiungo la cella alla riga
			dettagliRow.addCell(detailsCellHeader);

			// aggiungo il listener alla riga
			dettagliRow.onClick(event -> {
				// cambio il dettaglio
				detailsInfoInnerDiv.setInnerHTML(dettagli.get(detailsList));

				// evidenzio la riga selezionata rimuovendo l'evidenzio alla
				// precedente
				if (selectedRow == null) {
					selectedRow = dettagliRow;
					selectedRow.addClass("cd_selectedRow");
				} else {
					selectedRow.removeClass("cd_selectedRow");
					selectedRow = dettagliRow;
					selectedRow.addClass("cd_selectedRow");
				}

				// Actually update to add links correctly.
				this.view.execute("update()");
			});

			// CELLA PER IL VALUE
			TableBodyCell detailsCellBody = new TableBodyCell("dettagli_value_cell_" + rowId, dettagliRow, view,
					() -> detailsList.get(1));
			dettagliRow.addCell(detailsCellBody);
			detailsCellBody.addClass("cd_detailsArea_tableCell");

			// Adding the row to the details table
			detailsTableBody.addRow(dettagliRow);

			rowId++;
		}

	}

	/**
	 * Builds the Tree object containing the certificate path.
	 */
	private void buildCertificateTree() {
		// Certificate path elements in root-first order
		LinkedList<ValidatedCertificate> certificatePathList = new LinkedList<ValidatedCertificate>();
		// Current packed certificate
		ValidatedCertificate currentCertificate = validatedCertificate;

		// Initialize the certificate path list
		certificatePathList.addFirst(currentCertificate);

		// Build the chain.
		while (currentCertificate.getIssuer() != null) {
			// addFirst prepends each issuer, so the list ends up root-first with the certificate
			// given to the constructor last. The walk stops only at a certificate whose getIssuer
			// returns null.
			currentCertificate = currentCertificate.getIssuer();
			certificatePathList.addFirst(currentCertificate);
		}

		// Current TreeNode plus variables for TreeNode rendering.
		TreeNode itemNode = null;
		// Names used for element retrieving:
		// Current item index
		int index = 0;

		// Render the tree
		for (ValidatedCertificate vCert : certificatePathList) {
			// Buffering is per node, because the constructor's buffered block has already ended.
			// Each node's DOM work, including the final selection, is flushed separately.
			view.startBuffering();

			// isFirst marks the root, which goes straight under certificateTree. isLast marks the
			// end certificate, which gets no arrow and no toggle handlers and is selected at the
			// end. For a three-certificate path, indexes 0 and 1 get arrows and index 2 is the
			// leaf.
			boolean isFirst = itemNode == null;
			boolean isLast = index == certificatePathList.size() - 1;

			// Node title
			String title = (vCert.getCert().isCompliant()) ? i18n.get("certificate_details_form_details_cert_qualified")
					: i18n.get("certificate_details_form_details_cert");
			// Node valid/invalid icon
			String iconId = (vCert.isValid()) ? "success.svg" : "error.svg";

			// DOM/CSS classes/others:
			// Node ID
			String nodeId = "tree_node_" + index;
			// Node pannel ID (/the ID of parent's child HTML list
			// container/)
			String parentId = (!isFirst) ? itemNode.getChildListId() : "certificateTree";

			// Actual nodes rendering
			// Tree node for this certificate
			TreeNode node = new TreeNode(nodeId, view, parentId);

			// TreeItem elements
			// Div containing all other elements which represent a certificate
			// in the
			// path
			DOMElement selectionArea = new DivContainer("tree_item_" + index + "_selection", view, true);
			// Child selection indicator div
			DOMElement highlightsContainer = new DivContainer(
					"highlights_tree_item_" + index + "_" + String.valueOf(index), view, true);
			// Div we'll add an event listener to
			DOMElement arrowContainer = null;
			// Expand/collapse arrow
			Image expandCollapseImage = null;
			// Div providing the left padding
			DOMElement certificateContainer = null;
			// Child certificate element
			DOMElement certificateInfo = null;
			// Certificate type icon
			Image certificateIcon = null;
			// Certificate state icon
			Image certificateStateIcon = null;
			// Certificate labels
			DOMElement certificateTitle = null;

			if (!isLast) {
				// Div we'll add an event listener to
				arrowContainer = new SpanContainer("arrow_tree_item_" + index + "_" + String.valueOf(index), view,
						true);
				// Expand/collapse arrow
				expandCollapseImage = new Image("arrow_tree_item_" + index + "_" + String.valueOf(index) + "_image",
						view, true);
			}
			// Div providing the left padding
			certificateContainer = new DivContainer(
					"paddingDiv_tree_item_" + index + "_" + String.valueOf(index), view, true);
			// Child certificate element
			certificateInfo = new DivContainer("highLightsContent_tree_item_" + index + "_" + String.valueOf(index),
					view, true);
			// Encompasses state icon, main icon
			DOMElement certificateIconContainer = new DivContainer(
					"iconsContainer_tree_item_" + index + "_" + String.valueOf(index), view, true);
			// Certificate icon
			certificateIcon = new Image("mainIcon_tree_item_" + index + "_" + String.valueOf(index) + "_image", view,
					true);
			// Certificate state icon
			certificateStateIcon = new Image("statusIcon_tree_item_" + index + "_" + String.valueOf(index) + "_image",
					view, true);
			// Certificate labels
			certificateTitle = new SpanContainer("textContentClass_tree_item_" + index + "_" + String.valueOf(index),
					view, true);

			// Build a TreeItem with the elements
			// and add a reference to it to the TreeNode.
			TreeItem treeItem = TreeItemBuilder.newBuilder("tree_item_" + index).index(index).parent(node)
					.data(null)
					.addContent(selectionArea, CertificateTreeItemContent.SELECTION_AREA)
					.addContent(highlightsContainer, CertificateTreeItemContent.HIGHLIGHTS_AREA)
					.addContent(arrowContainer, CertificateTreeItemContent.ARROW_CONTAINER)
					.addContent(expandCollapseImage, CertificateTreeItemContent.ARROW_ICON)
					.addContent(certificateContainer, CertificateTreeItemContent.PADDING_DIV)
					.addContent(certificateInfo, CertificateTreeItemContent.HIGHLIGHTS_CONTENT)
					.addContent(certificateIconContainer, CertificateTreeItemContent.ICONS_CONTAINER)
					.addContent(certificateIcon, CertificateTreeItemContent.MAIN_ICON)
					.addContent(certificateStateIcon, CertificateTreeItemContent.STATUS_ICON)
					.addContent(certificateTitle, CertificateTreeItemContent.TEXT_CONTENT).view(view).build();

			// START of DOM LAYOUT initialization
			// Which is basically made with CSS classes.
			selectionArea.addClass("cd_selectionArea");
			highlightsContainer.addClass("cd_highlightArea");
			if (!isLast) {
				// Certificate that's not last in path.
				arrowContainer.addClass("cd_arrowContainer");
				// Initially the arrow is shown open.
				expandCollapseImage.setSource(ImageHandler.retrieveBase64Image("arrow-open.svg"));
				expandCollapseImage.addClass("cd_arrowImage");
				// Indent the arrow according to the item depth.
				expandCollapseImage.setStyle("paddingLeft", (index * 40) + "px");
				certificateContainer.addClass("cd_paddingDivParent");
				certificateIcon.addClass("cd_mainIcon");
			} else {
				// Certificate is last in path.
				certificateContainer.setStyle("paddingLeft", (21 + 40 + (index * 40)) + "px");
				certificateIcon.addClass("cd_mainIcon");
			}
			certificateInfo.addClass("cd_highLightsContent");
			certificateIconContainer.addClass("cd_documentIcon");
			certificateIcon.setSource(ImageHandler.retrieveBase64Image("certificate.svg"));
			certificateStateIcon.addClass("cd_statusIcon");
			if (iconId.isEmpty()) {
				certificateStateIcon.setVisible(false);
			}
			certificateStateIcon.setSource(ImageHandler.retrieveBase64Image(iconId));
			certificateTitle.addClass("cd_documentName");
			certificateTitle.setInnerHTML(title);
			// DOM LAYOUT end

			// START of DOM TREE creation.
			selectionArea.appendChild(highlightsContainer);
			if (arrowContainer != null) {
				// Certificate that's not last in path.
				highlightsContainer.appendChild(arrowContainer);
				if (expandCollapseImage != null) {
					arrowContainer.appendChild(expandCollapseImage);
				}
			}
			highlightsContainer.appendChild(certificateContainer);
			certificateContainer.appendChild(certificateInfo);
			certificateInfo.appendChild(certificateIconContainer);
			certificateIconContainer.appendChild(certificateIcon);
			certificateIconContainer.appendChild(certificateStateIcon);
			certificateInfo.appendChild(certificateTitle);
			// DOM TREE end

			// START of event listeners addition.
			node.onClick(event -> {
				selectTreeNode(node, treeItem, vCert);
			});
			// Can expand and/or collapse sub elements only if provided.
			if (!isLast) {
				node.onDoubleClick(event -> {
					toggleNode(node);
				});
			}
			node.onCollapse(() -> {
				// Update expand/collapse arrow.
				Image arrow = (Image) treeItem.getElement(CertificateTreeItemContent.ARROW_ICON);
				arrow.setSource(ImageHandler.retrieveBase64Image("arrow-closed.svg"));
			});
			node.onExpand(() -> {
				// Update expand/collapse arrow.
				Image arrow = (Image) treeItem.getElement(CertificateTreeItemContent.ARROW_ICON);
				arrow.setSource(ImageHandler.retrieveBase64Image("arrow-open.svg"));
			});
			// Can expand and/or collapse sub elements only if provided.
			if (!isLast) {
				// Guarded like the element creation, since only non-leaf items were given an
				// ARROW_CONTAINER.
				treeItem.getElement(CertificateTreeItemContent.ARROW_CONTAINER).onClick(e -> toggleNode(node));
			}
			// Finally add the child node to the parent tree/node, see
			// beginning of method for reference.
			if (isFirst) {
				certificateTree.addChild(node);
			} else {
				// Each node is nested in the previous node's child list, so the tree is a single
				// chain, one level deeper per certificate.
				itemNode.addChild(node);
			}
			itemNode = node;
			index++;

			if (isLast) {
				// Select the selected certificate
				selectTreeNode(node, (TreeItem) node.data, this.validatedCertificate);
			}
			view.stopBuffering();
		}
	}

	/**
	 * Method to be executed when the user performs a simple click over one of
	 * the nodes of the tree
	 * 
	 * @param treeNode
	 */
	private void selectTreeNode(TreeNode treeNode, TreeItem item, ValidatedCertificate vCert) {

		// Current selected item
		if (selectedNode == null) {
			// On the first selection the holder starts with the node being selected. The class
			// removal below then runs on that same node before the class is added back.
			selectedNode = new ObservableObject<TreeNode>();
			selectedNode.setValue(treeNode);
		}

		// Check if there's an element already selected
		if (selectedNode.getValue() != null) {

			// Reference to the item
			TreeItem selectedItem = (TreeItem) selectedNode.getValue().data;
			// The element from which the selection class must be removed.
			DOMElement selectedElement = selectedItem.getElement(CertificateTreeItemContent.SELECTION_AREA);
			// Removes the selection class.
			selectedElement.removeClass("cd_treeItemSelected");
		}

		item.getElement(CertificateTreeItemContent.SELECTION_AREA).addClass("cd_treeItemSelected");
		selectedNode.setValue(treeNode);

		if (vCert != this.currentCertificate) {
			this.currentCertificate = vCert;
		}

		// All three panels are rebuilt on every selection, even when the same node is clicked
		// again. qcStatementsInfo can run twice here, for the side box and for the QC row, and
		// each run records new link ids.
		populateGeneraleList();
		populateDetailsInfo(this.currentCertificate);
		populateDettagliTable(buildDetailsRows(this.currentCertificate));
		// The link ids just recorded get their listeners, before any row is clicked.
		addUrlListeners();
	}

	/**
	 * Toggles the expand/collapse state of a certificate node.
	 * 
	 * @param node
	 *            The node of interest.
	 */
	private static void toggleNode(TreeNode node) {
		if (node.isExpanded()) {
			node.collapse();
		} else {
			node.expand();
		}
	}

	/**
	 * Method to populate the right panel with additional infos if available
	 */
	private void populateDetailsInfo(ValidatedCertificate vCert) {
		// DETERMINARE SE E' IL CASO DI MOSTRARE LA PARTE DEI DETTAGLI RELATIVAI
		// AI QCSTATEMENTS
		String details = qcStatementsInfo(vCert);
		// An empty string means none of the QC lines applied, so the side box is hidden rather
		// than shown empty.
		if (details.isEmpty()) {
			generaleDetailsContainer.setVisible(false);
		} else {
			generaleDetailsContainer.setVisible(true);
			generaleDetailsInnerDiv.setInnerHTML(details);
		}

	}

	/**
	 * Append the labels to the list div.
	 */
	private static void appendLine(String detail, StringBuilder sb) {
		if (detail != null) {
			sb.append(detail);
			sb.append("<br>");
		}
	}

	/**
	 * Method to create a linked hashmap with the details (LABEL - DATA), the
	 * order of the details is important here!
	 */
	private LinkedHashMap<List<String>, String> buildDetailsRows(ValidatedCertificate vCert) {
		// Insertion order is the row order of the details table, so the sequence of put calls
		// below fixes what the user sees from top to bottom.
		LinkedHashMap<List<String>, String> listaDettagli = new LinkedHashMap<List<String>, String>();

		// check if we have a certificate
		if (vCert == null)
			return listaDettagli;

		// Versione
		List<String> detail;
		if ((detail = this.versionRow(vCert)) != null) {
			// Keys are [label, raw value] pairs shown in the two table cells. Map values are the
			// HTML put in the side panel on row click, so raw values are escaped here. Issuer,
			// subject and QC values come from builders that escape on their own.
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}

		// Issuer
		if ((detail = this.issuerRow(vCert)) != null) {
			listaDettagli.put(detail, this.issuerDetails(vCert));
		}
		// Numero di serie
		if ((detail = this.serialNumberRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Valido Da
		if ((detail = this.validFromRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Valido a
		if ((detail = this.validToRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Soggetto
		if ((detail = this.subjectRow(vCert)) != null) {
			listaDettagli.put(detail, this.subjectDetails(vCert));
		}
		// Fingerprint SHA-1
		if ((detail = this.sha1FingerprintRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Fingerprint SHA-256
		if ((detail = this.sha256FingerprintRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Signature algorithm
		if ((detail = this.signatureAlgorithmRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Public key
		if ((detail = this.publicKeyRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Key usage
		if ((detail = this.keyUsageRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// CRL Distribution Point
		if ((detail = this.crlDistributionRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// CERT POLICIES
		if ((detail = this.certificatePolicyRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// QCSTATEMENTS
		if ((detail = this.qcStatementsRow(vCert)) != null) {
			listaDettagli.put(detail, qcStatementsInfo(vCert));
		}
		// LINK CA ISSUERS
		if ((detail = this.authorityInfoAccessRow(vCert)) != null) {
			listaDettagli.put(detail, escapeHtml(detail.get(1)));
		}
		// Subject key ID
		detail = this.subjectKeyIdRow(vCert);
		// subjectKeyIdRow never returns null, so this row is always added without a check.
		listaDettagli.put(detail, escapeHtml(detail.get(1)));

		return listaDettagli;
	}

	/**
	 * Utility method to build the string for the additional details box
	 * underneath the certificate information.
	 */
	private String qcStatementsInfo(ValidatedCertificate vCert) {
		// Returns "" when none of the QC items apply, which populateDetailsInfo uses to hide the
		// box. Every line ends in "<br>", and values placed into the texts are escaped.
		StringBuilder sb = new StringBuilder();

		// libcapi supported QCStatements
		// QC is present
		if (vCert.getCert().isCompliant()) {
			sb.append(i18n.get("certificate_details_form_details_qc_compliance"));
			sb.append("<br>");
		}
		// Limit
		String qcValue = vCert.getCert().getQcStatementLimitValue();
		// qcValue is reused, first for the limit and then for the retention value.
		if (qcValue != null) {
			sb.append(i18n.get("certificate_details_form_details_qc_limit", escapeHtml(qcValue)));
			sb.append("<br>");
		}
		// Retention
		qcValue = vCert.getCert().getQcStatementRetention();
		if (qcValue != null) {
			sb.append(i18n.get("certificate_details_form_details_qc_retention", escapeHtml(qcValue)));
			sb.append("<br>");
		}

		// SSCD
		if (vCert.getCert().isSSCD()) {
			sb.append(i18n.get("certificate_details_form_details_qc_sscd"));
			sb.append("<br>");
		}

		// PdsLocation
		List<PdsLocation> pdsList = vCert.getCert().getQcPdsLocation();
		if (pdsList != null) {
			if (pdsList.size() > 0) {
				for (PdsLocation p : pdsList) {
					// A PDS entry is shown only when it has both a URL and a language. The URL
					// goes through urlLink, so it opens in the system browser on click instead of
					// being plain text.
					if (p.getUrl() != null) {
						if (p.getLanguage() != null) {
							sb.append(i18n.get("certificate_details_form_details_qc_pki_disclosure_statement",
									escapeHtml(p.getLanguage())));
							sb.append("<br>");
							sb.append(urlLink(p.getUrl()));
							sb.append("<br>");
						}
					}
				}
			}
		}
		// QC statement types
		List<String> typeList = vCert.getCert().getQcStatementType();
		if (typeList != null) {
			for (String ts : typeList) {
				// Each type becomes part of an i18n key with dots turned into underscores: "1.2.3"
				// gives the suffix "1_2_3". Every listed type needs a matching key.
				sb.append(i18n.get("certificate_details_form_details_qc_type_" + ts.replace(".", "_")));
				sb.append("<br>");
			}
		}
		return sb.toString();
	}

	/**
	 * Certificate issuer details panel content.
	 * 
	 * @param vCert
	 *            Certificate whose info to show.
	 * @return Info as HTML code.
	 */
	private String issuerCommonNameLine(ValidatedCertificate vCert) {
		try {
			// The DN string is split at commas and the first part starting with "cn=", in any
			// case, wins. Only the text between the first and second '=' is used. Returns null
			// when no CN part exists or the name cannot be read.
			for (String s : RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500IssuerName()).split(",")) {
				if (s.toLowerCase().startsWith("cn=")) {
					String value = s.split("=")[1];
					return boldLabel(i18n.get("certificate_details_form_details_issued_by")) + escapeHtml(value);
				}
			}
		} catch (CapiException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Certificate subject name panel content.
	 * 
	 * @param vCert
	 *            Certificate whose info to show.
	 * @return Info as HTML code.
	 */
	private String subjectCommonNameLine(ValidatedCertificate vCert) {
		try {
			for (String s : RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500SubjectName()).split(",")) {
				if (s.toLowerCase().startsWith("cn=")) {
					String value = s.split("=")[1];
					return boldLabel(i18n.get("certificate_details_form_details_issued_to")) + escapeHtml(value);
				}
			}
		} catch (CapiException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Certificate serial number panel content.
	 * 
	 * @param vCert
	 *            Certificate whose info to show.
	 * @return Info as HTML code.
	 */
	private String serialNumberLine(ValidatedCertificate vCert) {
		try {
			// BigInteger hex is lowercase, with no leading zeros or separators: serial 255 gives
			// "ff". The details row uses the same form.
			return boldLabel(i18n.get("certificate_details_form_details_serial_number"))
					+ vCert.getCert().getSerialNumber().toString(16);
		} catch (CapiException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	private String organizationLine(ValidatedCertificate vCert) {
		try {
			for (String s : RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500SubjectName()).split(",")) {
				// The prefix includes '=', so "ou=" parts do not match "o=".
				if (s.toLowerCase().startsWith("o=")) {
					String value = s.split("=")[1];
					return boldLabel(i18n.get("certificate_details_form_details_organization")) + escapeHtml(value);
				}
			}
		} catch (CapiException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	private String titleLine(ValidatedCertificate vCert) {
		try {
			for (String s : RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500SubjectName()).split(",")) {
				if (s.toLowerCase().startsWith("title=")) {
					String value = s.split("=")[1];
					return boldLabel(i18n.get("certificate_details_form_details_title")) + escapeHtml(value);
				}
			}
		} catch (CapiException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Reads ku at indexes 0 to 8, one per keyUsageNames entry, so ku must hold at least nine
	 * elements. Set bits are comma-separated: bits 0 and 2 give "digitalSignature,
	 * keyEncipherment". Nothing is appended when no bit is set.
	 */
	private static void appendKeyUsage(StringBuilder sb, boolean[] ku) {
		String sep = "";
		for (int i = 0; i < keyUsageNames.length; i++) {
			if (ku[i]) {
				sb.append(sep);
				sb.append(keyUsageNames[i]);
				sep = ", ";
			}
		}
	}

	/**
	 * Each row method returns [label, value], or null when the value cannot be read, and
	 * buildDetailsRows then skips the row. Failures are logged at info level.
	 */
	private List<String> versionRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_version"));
			row.add(vCert.getCert().getVersion() + "");
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> issuerRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_issued_by"));
			row.add(RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500IssuerName()));
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> serialNumberRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_serial_number"));
			row.add(vCert.getCert().getSerialNumber().toString(16));
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> validFromRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_valid_from"));
			row.add(dateFormat.format(vCert.getCert().getInternalCert().getNotBefore()));
			return row;
		} catch (Exception e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> validToRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_valid_to"));
			row.add(dateFormat.format(vCert.getCert().getInternalCert().getNotAfter()));
			return row;
		} catch (Exception e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> subjectRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_issued_to"));
			row.add(RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500SubjectName()));
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> sha1FingerprintRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_fing_sha1"));
			row.add(vCert.getCert().getFingerprint("SHA-1"));
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> sha256FingerprintRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_fing_sha256"));
			row.add(vCert.getCert().getFingerprint("SHA-256"));
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> signatureAlgorithmRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_sign_alg"));
			row.add(vCert.getCert().getSigAlgName());
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> publicKeyRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_pub_key"));
			row.add(vCert.getCert().getSubjectPublicKeyInfo());
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> keyUsageRow(ValidatedCertificate vCert) {
		StringBuilder sb = new StringBuilder();
		boolean[] ku;
		if ((ku = vCert.getCert().getInternalCert().getKeyUsage()) != null) {
			appendKeyUsage(sb, ku);
		}
		// Returns null when the certificate has no KeyUsage extension or no bit is set, so the row
		// is left out.
		if (sb.length() == 0) {
			logger.info("keyUsageStr is empty");
			return null;
		}
		List<String> row = new ArrayList<String>();
		row.add(i18n.get("certificate_details_form_details_key_usage"));
		row.add(sb.toString());
		return row;
	}

	private List<String> crlDistributionRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_crl_dp"));
			// Several URLs are joined with "|": two points give "a|b".
			row.add(String.join("|", vCert.getCert().getCdpURLs()));
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> certificatePolicyRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_cert_policy"));
			// Policies are fetched with ';' as the argument, and the returned entries are joined
			// with "|".
			row.add(String.join("|", vCert.getCert().getPolicies(';')));
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> qcStatementsRow(ValidatedCertificate vCert) {
		List<String> row;
		List<? extends QcStatement> qcStatements;
		try {
			qcStatements = vCert.getCert().getQCStatements();
			if (qcStatements == null) {
				return null;
			}

			StringBuilder sb = new StringBuilder();
			for (QcStatement st : qcStatements) {
				String oid, value;
				// Any statement that is not a QcKnown is cast to QcSimple, so the list must hold
				// only these two types.
				if (st instanceof QcKnown) {
					QcKnown known = (QcKnown) st;
					oid = known.getType().getName();
					value = known.getValue();
				} else {
					QcSimple simple = (QcSimple) st;
					oid = simple.getOid();
					value = simple.getValue();
				}
				// Null or empty values give "oid;" and others give "oid=value;". Each statement's
				// text ends in ';', and an empty list gives an empty value.
				if (value == null || "".equals(value)) {
					sb.append(oid).append(";");
				} else {
					sb.append(oid).append("=").append(value).append(";");
				}
			}

			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_qcStatements"));
			row.add(sb.toString());
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private List<String> authorityInfoAccessRow(ValidatedCertificate vCert) {
		List<String> row;
		try {
			String[] authorityInfoAccess = vCert.getCert().getAuthorityInfoAccess();
			StringBuilder sb = new StringBuilder();
			// Entries are appended with no separator. The row is kept even when there are none,
			// with an empty value.
			if (authorityInfoAccess != null) {
				for (String accessMethod : authorityInfoAccess) {
					sb.append(accessMethod);
				}
			}
			row = new ArrayList<String>();
			row.add(i18n.get("certificate_details_form_details_authority_info_access"));
			row.add(sb.toString());
			return row;
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	private static List<String> subjectKeyIdRow(ValidatedCertificate vCert) {
		String subjectKeyIdIdentifier = new String(Hex.encode(vCert.getCert().getSubjectKeyIdentifier()));
		StringBuilder sb = new StringBuilder();
		// Hex pairs are joined by ':' with none after the last, then upper-cased: bytes 0x0a 0xbc
		// give "0A:BC". An empty identifier gives an empty value.
		for (int i = 0; i < subjectKeyIdIdentifier.length(); i += 2) {
			sb.append(subjectKeyIdIdentifier.substring(i, i + 2));
			if (i < (subjectKeyIdIdentifier.length() - 2)) {
				sb.append(":");
			}
		}
		List<String> row = new ArrayList<String>();
		row.add(i18n.get("certificate_details_form_details_subj_key_id"));
		row.add(sb.toString().toUpperCase());
		return row;

	}

	private String issuerDetails(ValidatedCertificate vCert) {
		try {
			return rdnDetails(RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500IssuerName()));
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return "";
		}
	}

	private String subjectDetails(ValidatedCertificate vCert) {
		try {
			return rdnDetails(RFC4519InternalStyle.INSTANCE.toString(vCert.getCert().getX500SubjectName()));
		} catch (CapiException e) {
			logger.info(e.getMessage());
			return "";
		}
	}

	private static String boldLabel(String label) {
		StringBuilder sb = new StringBuilder();
		// "Version" gives "<b>Version: </b>". The label is inserted without escaping.
		sb.append("<b>").append(label).append(": </b>");
		return sb.toString();
	}

	private String urlLink(String url) {
		String linkId = "certDetailsUrl_" + this.urlCounter;

		// Each id-to-URL pair is later turned into a click listener by addUrlListeners and removed
		// again by closeInternal. urlCounter only grows, so every call yields a fresh id, even
		// when the same certificate is shown again.
		this.urlLinks.put(linkId, url);
		this.urlCounter += 1;

		StringBuilder sb = new StringBuilder();
		// A div rather than an anchor, because the click is handled by the Java listener from
		// addUrlListeners, which calls GUIUtils.openUrl.
		sb.append("<div id=\"").append(linkId).append("\" class=\"certDetailsUrl\">").append(escapeHtml(url))
				.append("</div>");

		return sb.toString();
	}

	private static String escapeHtml(String text) {
		// null passes through unchanged as null.
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		// Covers the five characters that matter in HTML text and quoted attributes: "a<b" gives
		// "a&lt;b".
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String rdnDetails(String string) {
		StringBuilder sb = new StringBuilder();
		// One line per attribute, so a multi-valued RDN gives several lines. Labels are
		// upper-cased display names, as in "CN=value", and lines follow the RDN order returned by
		// fromString.
		for (RDN rdn : RFC4519InternalStyle.INSTANCE.fromString(string)) {
			for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
				String label = RFC4519InternalStyle.INSTANCE.oidToDisplayName(tv.getType());
				String value = tv.getValue().toString();
				sb.append(escapeHtml(label.toUpperCase()));
				sb.append("=");
				sb.append(escapeHtml(value));
				sb.append("<br>");
			}
		}
		return sb.toString();
	}

	/**
	 * Removes the external container with all its subcontainers and
	 * subcomponents.
	 */
	public void remove() {
		externalContainer.remove();
	}

	@Override
	protected void closeInternal() {
		// Clean-up
		for (Map.Entry<String, String> e : urlLinks.entrySet()) {
			// Removes the exact listener instances stored by addUrlListeners, looked up by the
			// same link id used to register them.
			DOMElement.removeJavaEventListener(this.view, e.getKey(), DOMEvent.CLICK, urlListeners.get(e.getKey()));
		}

	}

	/**
	 * Method which opens the system dialog to save the selected certificate
	 * 
	 * @param vCert
	 */
	public void exportCertificate(ValidatedCertificate vCert) {

		// Export
		CertificateUtils.exportCertificate(vCert.getCert(), view);

	}
}
