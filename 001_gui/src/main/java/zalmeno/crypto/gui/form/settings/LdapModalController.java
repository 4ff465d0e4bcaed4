/*
 * Builds a modal panel for finding certificates in LDAP directories by fiscal code and email, and
 * lets the user mark them as selected or deselected. The constructor builds the whole DOM tree,
 * wires every handler, installs the Esc listener and loads the endpoint list, so nothing else
 * needs calling before the panel is shown. Clicking search starts a background thread that queries
 * the chosen endpoint through LdapCertificateFinder. When showValidOnlyFilter is set, the thread
 * filters results by key usage and optionally by validation, then adds one row per kept
 * certificate through addCertificateRow. Row buttons move certificates between the shared
 * selectedCertificates and deselectedCertificates lists; confirm publishes these lists as an
 * LdapCertificateResult on the observable, and cancel clears them.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.ldap.LdapCertificateFinder;
import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CertificateUtils;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/**
 * Extends ClosablePanel, whose close() is called from the exit, cancel and confirm handlers;
 * closeInternal here adds no work of its own.
 */
public class LdapModalController extends ClosablePanel {

	/**
	 * Icons are read once when the class loads and reused for every row's certificate and info
	 * images.
	 */
	private static final String infoIconBase64 = ImageHandler.retrieveBase64Image("info.svg");
	private static final String certificateIconBase64 = ImageHandler.retrieveBase64Image("certificate.svg");

	/**
	 * Overlay toggled by showLoading and hideLoading; it is also the parent of the add-endpoint
	 * step, so that step appears inside it while it is visible.
	 */
	private DivContainer loadingPanel;
	/**
	 * Never assigned before the check in the constructor, so it always ends up holding
	 * mainContainer's id.
	 */
	private String parentId;

	/**
	 * Keeps a second search thread from starting while one runs; set by the click handler and
	 * cleared as the thread's last step.
	 */
	private boolean searching = false;
	/**
	 * Reset to true at the start of each search and cleared whenever a row is added; if still true
	 * after the loop, the empty-results panel is drawn.
	 */
	private boolean emptyResults = true;

	private DivContainer mainContainer;
	private DivContainer selectLabelContainer;

	private CGComboBox<LdapEndPoint> endPointComboBox;
	private TextInput fiscalCodeInput;
	private TextInput emailInput;
	private DivContainer tableContainer;
	private Button searchButton;

	/**
	 * Holds the user's changes in this session. A certificate is in at most one of the two lists,
	 * and neither list gets duplicates, because each toggle adds only when the certificate is
	 * absent and removes it from the other list.
	 */
	private final List<SourcedCertificate> selectedCertificates;
	private final List<SourcedCertificate> deselectedCertificates;
	/**
	 * Certificates the caller had already chosen; only read, to decide whether a new row starts
	 * out selected.
	 */
	private final List<SourcedCertificate> initialSelection;

	/**
	 * Mirrors the checkbox state; stays false when showValidOnlyFilter is false, because the
	 * checkbox is then never created.
	 */
	private boolean validOnly;
	private final boolean showValidOnlyFilter;

	private CGMenuBar menuBar;

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	private final View view;
	/**
	 * Set only on confirm; cancel and the exit button close the panel without touching it.
	 */
	private final ObservableObject<LdapCertificateResult> resultObservable;

	/**
	 * Convenience overload that passes parent.getId() to the main constructor.
	 */
	public LdapModalController(DivContainer parent, Logger callerLogger, View view, List<SourcedCertificate> initialSelection,
			boolean showValidOnlyFilter, ObservableObject<LdapCertificateResult> resultObservable) {
		this(parent.getId(), callerLogger, view, initialSelection, showValidOnlyFilter, resultObservable);
	}

	public LdapModalController(String parentContainerId, Logger callerLogger, View view, List<SourcedCertificate> initialSelection,
			boolean showValidOnlyFilter, ObservableObject<LdapCertificateResult> resultObservable) {

		this.view = view;
		selectedCertificates = new ArrayList<>();
		deselectedCertificates = new ArrayList<>();

		this.initialSelection = initialSelection;
		this.showValidOnlyFilter = showValidOnlyFilter;
		this.resultObservable = resultObservable;

//		**************************************** grafica
		mainContainer = new DivContainer("ldap_mainContainer", parentContainerId, view);
		mainContainer.addClass("ldap_mainContainer");

		DivContainer dummy = new DivContainer("ldap_dummy", mainContainer, view);
		dummy.addClass("dummy");

		// parentId is null at this point, so the loading panel is attached to mainContainer beside
		// the modal body.
		if (parentId == null) {
			parentId = mainContainer.getId();
		}

		this.loadingPanel = new DivContainer("ldap_stepContainer", parentId, view);
		Image loadingImage = new Image("ldapLoadingImage", loadingPanel, view);
		loadingImage.setSource(ImageHandler.retrieveBase64Image("loader_as20.gif"));
		loadingPanel.addClass("loading_stepContainer_OperationPanel");
		loadingImage.addClass("loadingImage_settings");
		// Starts hidden; showLoading runs before a search and before the add-endpoint step.
		loadingPanel.setVisible(false);

		DivContainer mainContainerModal = new DivContainer("ldap_mainContainerModal", mainContainer, view);
		mainContainerModal.addClass("ldap_mainContainerModal");

		{
//			********************************* title
			menuBar = CGMenuBar.getMinimalMenuBarBuilder().setAppTitle(i18n.get("ldap_modal_title"))
					.setIsMaximizable(false).setIsMinimizable(true).setParent(mainContainerModal)

					.setOnExitClick((e) -> {
						// Closes the menu bar first, then this panel.
						menuBar.close();
						this.close();
					}).setView(view).build();
		}
		{
//			************************** topcontainer
			DivContainer topContainer = new DivContainer("ldap_topContainer", mainContainerModal, view);
			topContainer.addClass("ldap_topContainer");
			{
				selectLabelContainer = new DivContainer("ldap_topContainer_label", topContainer, view);
				selectLabelContainer.setInnerHTML(i18n.get("ldap_modal_select_certificates") + " ");

				selectLabelContainer.addClass("ldap_topContainer_label");
			}
			{
				// Options are filled later by loadEndPoints, which runs at the end of construction
				// and again after an endpoint is added.
				endPointComboBox = new CGComboBox<>("ldap_combobox", topContainer, view, parentContainerId);
				endPointComboBox.addComboBoxClass("ldap_combobox");
				endPointComboBox.replaceSelectedComboboxClass("ldap_combobox_selected");

			}
			{
				String addButtonIcon = ImageHandler.retrieveBase64Image("plusicon.svg");
				// The label is an inline plus icon followed by the translated text, built by the
				// supplier.
				Button addEndpointButton = new Button("ldap_add", topContainer, view, () ->

				new StringBuilder()
						// add icon
						.append("<img src=").append(addButtonIcon)
						.append(" style =\"width: 13px; margin-right: 10px;\"></img>")

						.append(i18n.get("ldap_addendpoint_add_button")).toString());

				addEndpointButton.addClass("cg-button-secondary");
				addEndpointButton.addClass("ldap_add");

				addEndpointButton.onClick((e) -> {
					showLoading();

					// Esc is detached while the add-endpoint step is open so a key press there
					// does not close this modal; the onClose callback attaches it again.
					this.removeCloseOnEscListener();
					LdapAddEndpoint stepLdap = new LdapAddEndpoint(loadingPanel, view);

					// On close, the step is torn down and the endpoint list is reloaded so that a
					// newly added endpoint shows up. The overlay is then hidden and Esc is
					// restored.
					stepLdap.onClose(() -> {
						stepLdap.resetCallbacks();
						stepLdap.remove();
						loadEndPoints();
						this.hideLoading();
						this.addCloseOnEscListener();
					});
				});

			}
		}

//		********************* checkbox add only valid certificates
		{
			// Defaults to no validation filter; only the checkbox's onChange can turn it on.
			validOnly = false;
			if (showValidOnlyFilter) {
				CGCheckBox validCheckbox = new CGCheckBox("ldap_validCheckbox", mainContainerModal, view,
						i18n.get("ldap_modal_only_valid"));
				validCheckbox.addCbLabelClass("ldap_validCheckbox");
				validCheckbox.addCbInnerDivClass("ldap_validCheckbox_inner");
				validCheckbox.onChange(() -> {
					this.validOnly = validCheckbox.isChecked();
				});
			}
		}

//		****************************************** search container
		DivContainer searchContainer = new DivContainer("ldap_searchContainer", mainContainerModal, view);
		searchContainer.addClass("ldap_searchContainer");
		{
			{
				DivContainer fiscalCodeContainer = new DivContainer("ldap_fiscalCodeContainer", searchContainer, view);
				fiscalCodeContainer.addClass("ldap_textInputContainer");
				{
					DivContainer fiscalCodeLabel = new DivContainer("ldap_fiscalCodeLabel", fiscalCodeContainer,
							view);
					fiscalCodeLabel.setInnerHTML(i18n.get("ldap_fiscal_code"));
				}
				{
					fiscalCodeInput = new TextInput("ldap_fiscalCodeTextInput", fiscalCodeContainer, view);
					fiscalCodeInput.addClass("cg-textInput");
					fiscalCodeInput.addClass("ldap_textBox");

				}
			}
			{
				DivContainer emailContainer = new DivContainer("ldap_emailContainer", searchContainer, view);
				emailContainer.addClass("ldap_textInputContainer");

				{
					DivContainer emailLabel = new DivContainer("ldap_emailLabel", emailContainer, view);
					emailLabel.setInnerHTML(i18n.get("ldap_email"));
				}
				{
					emailInput = new TextInput("ldap_emailTextInput", emailContainer, view);
					emailInput.addClass("cg-textInput");
					emailInput.addClass("ldap_textBox");
				}

			}

			{
				DivContainer descriptionSection = new DivContainer("ldap_descriptionSection", searchContainer, view);
				descriptionSection.setInnerHTML(i18n.get("ldap_search_label"));
				descriptionSection.addClass("ldap_descriptionSection");

			}

		}

		{
//		****************************** table
			DivContainer tableWrapper = new DivContainer("ldap_tableContainer", mainContainerModal, view);
			tableWrapper.addClass("ldap_tableContainer");
			{
				DivContainer header = new DivContainer("ldap_tableHeader", tableWrapper, view);
				header.addClass("ldap_tableHeader");
				header.setInnerHTML(i18n.get("ldap_cert_found"));
			}
			{
				tableContainer = new DivContainer("ldap_table", tableWrapper, view);
				tableContainer.addClass("ldap_table");
			}
		}

//		************************* search button
		{
			// Placed in searchContainer, after the two inputs and the description.
			searchButton = new Button("ldap_search", searchContainer, view, () -> i18n.get("ldap_cert_search"));
			// The keyup script passes the ids of both inputs and of this button to the page's
			// updateLdapSearchButton, which is how the button leaves its initial disabled state.
			String searchButtonScript = new StringBuilder().append("function() { updateLdapSearchButton(\"")
					.append(emailInput.getId()).append("\", \"").append(fiscalCodeInput.getId()).append("\", \"")
					.append(searchButton.getId()).append("\");}").toString();
			emailInput.addJavascriptEventListener("keyup", searchButtonScript);
			fiscalCodeInput.addJavascriptEventListener("keyup", searchButtonScript);
			searchButton.addClass("ldap_search");
			searchButton.addClass("cg-button-secondary");
			// Stays disabled until the page script enables it; the clear-filters button sets it
			// back to disabled.
			searchButton.setDisable(true);

			searchButton.onClick((e) -> {
				// A click while a search is still running does nothing.
				if (!searching) {
					this.searching = true;

					showLoading();

					// The lookup, the validation and the row building run on this thread, which
					// ends by hiding the overlay and clearing searching.
					Thread searchThread = new Thread(() -> {

						// Removes rows, or the empty panel, left from the previous search before
						// new ones are added.
						tableContainer.setInnerHTML("");
						emptyResults = true;
						// i numbers every returned certificate, whether kept or not, and becomes
						// the suffix of the row's element ids. For example, with three results
						// where the second fails the filter, rows ldap_row0 and ldap_row2 are
						// built.
						int i = 0;
						List<SourcedCertificate> certs = new ArrayList<>();

						// With no endpoint selected, as when none are configured, certs stays
						// empty and the empty-results panel is shown.
						if (endPointComboBox.getSelectedValue() != null) {

							certs = LdapCertificateFinder.find(endPointComboBox.getSelectedValue(),
									fiscalCodeInput.getText(), emailInput.getText());
						}

						for (SourcedCertificate cert : certs) {
							if (this.showValidOnlyFilter) {
								/**
								 * Verifica se il certificato e' valido
								 */
								int index = 0;

								// One flag per key usage bit, in the same index order as the array
								// returned by getKeyUsage. Only digitalSignature (0) and
								// keyEncipherment (2) are required. The chain below reads keyUsage[0]
								// through keyUsage[8], so keyUsage must hold at least nine entries.
								boolean[] keyUsageRequired = new boolean[9];
								keyUsageRequired[0] = true; // digitalSignature
								keyUsageRequired[2] = true; // keyEncipherment

								boolean[] keyUsage = cert.getInternalCert().getKeyUsage();
								if (keyUsage == null) { // no KeyUsage extension: no restriction (X.509)
									keyUsage = new boolean[] { true, true, true, true, true, true, true, true, true };
								}
								boolean keyUsageOk = true;
								// index advances in step with the index of keyUsage, so each line
								// pairs required flag n with bit n. A flag that is not required
								// makes its line true whatever the bit. For example, keyUsage = {true,
								// false, true, false, ...} passes, and any keyUsage with keyUsage[2]
								// false fails.
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[0]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[1]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[2]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[3]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[4]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[5]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[6]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[7]);
								keyUsageOk = keyUsageOk && (!keyUsageRequired[index++] || keyUsage[8]);

								// With the checkbox ticked, a certificate that passes the key
								// usage check must also be validated against the qualified
								// electronic signature profile. It is kept only if it reports
								// valid, trusted, inside its validity period and not corrupted.
								if (validOnly && keyUsageOk) {

									try {

										ValidatedCertificate validCert = ValidationFacade.verifyCertificate(cert,
												ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, null);
										try {
											if (validCert.isValid() && validCert.isCertTrusted()
													&& validCert.isCertTimeValid() && !validCert.isCertCorrupted()) {
												logger.debug("Good Certificate {}", cert.getSubjectDN());
												addCertificateRow(i, cert);
												emptyResults = false;

											}

											else {
												if (logger.isDebugEnabled()) {
													logger.debug("Invalid Certificate {}", cert.getSubjectDN());
													logger.debug("getCertValid {}", validCert.isValid());
													logger.debug("getCerTrust {}", validCert.isCertTrusted());
													logger.debug("getCertTimeValid {}", validCert.isCertTimeValid());
													logger.debug("getCertCorrupted {}", validCert.isCertCorrupted());
												}
											}

										} catch (CapiException ex) {
											// A failure on one certificate is logged and the loop
											// moves on to the next; the overlay is hidden here and
											// again after the loop.
											logger.error(ex.getMessage());
											hideLoading();
										}
									} catch (InterruptedException | ExecutionException ex) {
										logger.error(ex.getMessage());
										hideLoading();
									}

								} else {
									// With the checkbox unticked, the key usage check alone
									// decides.
									if (keyUsageOk) {
										addCertificateRow(i, cert);
										emptyResults = false;
									}
								}
							} else { // adds every certificate found without filters
								addCertificateRow(i, cert);
								emptyResults = false;
							}

							i++;
						}

						// The parts of the empty panel use fixed ids and sit inside
						// tableContainer, so the clearing at the next search removes them.
						if (emptyResults) {
//				add empty row
							{
								DivContainer emptyPanel = new DivContainer("ldap_emptyPanel", tableContainer, view);
								emptyPanel.addClass("ldap_emptyPanel");
							}
							{
								DivContainer emptyPanelDummy = new DivContainer("ldap_emptyPanel_dummy", tableContainer,
										view);
								emptyPanelDummy.addClass("ldap_emptyPanel_dummy");

							}
							{
								DivContainer emptyPanelCentered = new DivContainer("ldap_emptyPanel_centered",
										tableContainer, view);
								emptyPanelCentered.addClass("ldap_emptyPanel_centered");
								{
									Image emptyPanelImage = new Image("ldap_emptyPanel_image", emptyPanelCentered,
											view);
									emptyPanelImage.addClass("ldap_emptyPanel_image");

									emptyPanelImage.setSource(ImageHandler.retrieveBase64Image("search_empty_icon.svg"));
								}
								{
									DivContainer emptyPanelText = new DivContainer("ldap_emptyPanel_text",
											emptyPanelCentered, view);
									emptyPanelText.addClass("ldap_emptyPanel_text");
									emptyPanelText.setInnerHTML(i18n.get("ldap_cert_no_found_filters"));
								}
								{
									Button emptyPanelButton = new Button("ldap_emptyPanel_button", emptyPanelCentered,
											view, () -> i18n.get("ldap_cert_delete_filters"));
									emptyPanelButton.addClass("cg-button-secondary");
									emptyPanelButton.addClass("ldap_emptyPanel_button");

									// Resets the search form: both inputs are emptied, the search
									// button is disabled again because there is nothing to search,
									// and the table is cleared.
									emptyPanelButton.onClick((event) -> {

										emailInput.setText("");
										fiscalCodeInput.setText("");
										searchButton.setDisable(true);
										tableContainer.setInnerHTML("");
									});
								}
							}

						}

						// Runs the page function ldap_loadTooltip once all rows exist, then ends
						// the search state.
						view.execute("ldap_loadTooltip();");
						this.hideLoading();
						this.searching = false;
					});
					searchThread.start();
				}
			});
		}
		{

			DivContainer bottomContainer = new DivContainer("ldap_bottom_buttons_div", mainContainerModal, view);
			bottomContainer.addClass("ldap_bottom_buttons_div");
			{
//			*************************** cancel button
				Button cancelButton = new Button("ldap_back", bottomContainer, view,
						() -> i18n.get("ldap_addendpoint_back"));
				cancelButton.addClass("cg-button-secondary");
				cancelButton.addClass("ldap_back");
				cancelButton.onClick((e) -> {
					// Cancel discards this session's changes and closes without setting
					// resultObservable.
					selectedCertificates.clear();
					deselectedCertificates.clear();
					this.close();
				});
			}

			{
//			*************************** confirm button
				Button confirmButton = new Button("ldap_confirm", bottomContainer, view,
						() -> i18n.get("ldap_addendpoint_confirm"));
				confirmButton.addClass("cg-button");
				confirmButton.addClass("ldap_confirm");
				confirmButton.onClick((e) -> {
					// Hands the two lists to the result as they stand at this moment, then closes
					// the panel.
					resultObservable.setValue(new LdapCertificateResult(selectedCertificates, deselectedCertificates));
					this.close();
				});
			}
		}
		// Installed before the endpoints are loaded; after this line the panel is ready and needs
		// no further calls.
		addCloseOnEscListener();

		loadEndPoints();

	}

	public void removeCloseOnEscListener() {
		// Detaches the same closeOnEsc handler that addCloseOnEscListener attaches.
		mainContainer.removeJavaEventListener(DOMEvent.KEYPRESS, closeOnEsc);
	}

	public void addCloseOnEscListener() { // check close on escape

		// add on key press close
		mainContainer.focus();
		// mainContainer gets focus first so that key presses are delivered to it and can reach the
		// closeOnEsc handler.
		mainContainer.onKeyPress(closeOnEsc);

	}

	@Override
	protected void closeInternal() {
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("ldap finalize");
	}

	private void showLoading() {
		this.loadingPanel.setVisible(true);
	}

	private void hideLoading() {
		this.loadingPanel.setVisible(false);
	}

	/**
	 * Removes the whole modal tree, including the loading overlay, which lives inside
	 * mainContainer.
	 */
	public void remove() {
		mainContainer.remove();
	}

	private void loadEndPoints() {
		// Options are cleared first so that reloading after an endpoint is added does not repeat
		// existing entries.
		endPointComboBox.removeAllOptions();

		// load() refreshes the loader's list before getEndPoints reads it.
		LdapEndPointLoader.load();

		for (LdapEndPoint endpoint : LdapEndPointLoader.getEndPoints()) {
			// The endpoint name serves as both the visible text and the base of the option id.
			endPointComboBox.addOption(endpoint, endpoint.getName(), endpoint.getName() + "_option",
					"cg-combobox-items-with-bottom-ldap");
		}

		// With no endpoints, the combo box and its label are hidden and nothing is selected, so
		// any search finds no certificates.
		if (endPointComboBox.getOptionIDs().isEmpty()) {
			endPointComboBox.setVisible(false);
			selectLabelContainer.setVisible(false);
			return;
		} else {
			endPointComboBox.setVisible(true);
			selectLabelContainer.setVisible(true);
		}
		// Otherwise the first endpoint becomes the default for searches.
		endPointComboBox.selectFirst();
	}

	/**
	 * Escapes the five HTML-significant characters before text goes into innerHTML. Null returns
	 * null. For example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(Object value) {
		if (value == null) {
			return null;
		}
		// String.valueOf lets any object, such as a distinguished name, be escaped through its
		// toString.
		String text = String.valueOf(value);
		// Sized to the input length; the builder grows as escaped characters are added.
		StringBuilder sb = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private void addCertificateRow(int i, SourcedCertificate cert) {

		// All element creation for the row sits between startBuffering and stopBuffering on the
		// view.
		view.startBuffering();
		// Every element id in the row carries the suffix i, so rows from one search have distinct
		// ids.
		DivContainer certDiv = new DivContainer("ldap_row" + i, tableContainer, view);
		certDiv.addClass("ldap_row");

		Image certImage = new Image("ldap_certImage" + i, certDiv, view);
		certImage.setSource(certificateIconBase64);
		certImage.addClass("ldap_certImage");

		DivContainer labelRow = new DivContainer("ldap_name" + i, certDiv, view);
		// The name and both DNs are escaped because they come from the directory and go into HTML;
		// the two dates are appended as their string form.
		labelRow.setInnerHTML(escapeHtml(cert.getName()));
		labelRow.addClass("ldap_name");

		// info div
		StringBuilder infoValue = new StringBuilder().append("<div class=\"ldap_certificateInfo_tooltip_line\">")
				.append("<div class=\"ldap_certificateInfo_tooltip_key\">Issued to:</div>")
				.append("<div class=\"ldap_certificateInfo_tooltip_value\">").append(escapeHtml(cert.getSubjectDN()))
				.append("</div>").append("</div>")
				.append("<div class=\"ldap_certificateInfo_tooltip_line\">")
				.append("<div class=\"ldap_certificateInfo_tooltip_key\">Issued by:</div>")
				.append("<div class=\"ldap_certificateInfo_tooltip_value\">").append(escapeHtml(cert.getIssuerDN()))
				.append("</div>").append("</div>")
				.append("<div class=\"ldap_certificateInfo_tooltip_line\">")
				.append("<div class=\"ldap_certificateInfo_tooltip_key\">valid from:</div>")
				.append("<div class=\"ldap_certificateInfo_tooltip_value\">")
				.append(cert.getInternalCert().getNotBefore()).append("</div>").append("</div>")
				.append("<div class=\"ldap_certificateInfo_tooltip_line\">")
				.append("<div class=\"ldap_certificateInfo_tooltip_key\">valid to:</div>")
				.append("<div class=\"ldap_certificateInfo_tooltip_value\">")
				.append(cert.getInternalCert().getNotAfter()).append("</div>").append("</div>");

		DivContainer infoButton = new DivContainer("ldap_tooltipDiv" + i, certDiv, view);

		infoButton.addClass("ldap_tooltip");

		SpanContainer spanContainer = new SpanContainer("ldap_tooltipContainer_" + i, infoButton, view);
		spanContainer.addClass("ldap_tooltipContainer");

		Image infoImage = new Image("ldap_infoImg" + i, spanContainer, view);
		infoImage.addClass("ldap_infoImg");
		infoImage.setSource(infoIconBase64);

		// The tooltip content is the info HTML built above, supplied through a lambda.
		CGTooltip tooltip = new CGTooltip("ldap_tooltip_" + i, spanContainer, view, () -> infoValue.toString());

		tooltip.addClass("info_tooltip");
		tooltip.addClass("ldap_certificateInfo_tooltip");

		// EventListener
		infoImage.addJavascriptEventListener("mouseover", new StringBuilder().append("function() {")
				.append("showCGTooltip(\"").append(infoImage.getId()).append("\", \"").append(tooltip.getId()).append("\");")
				.append("}").toString());
		// Hovering the info icon shows the tooltip beside it through the page's showCGTooltip;
		// leaving the icon hides it again.
		infoImage.addJavascriptEventListener("mouseleave", new StringBuilder().append("function() {")
				.append("hideCGTooltip(\"").append(tooltip.getId()).append("\");").append("}").toString());

		// start and hide tooltip
		view.execute(new StringBuilder().append("showCGTooltip(\"").append(infoImage.getId()).append("\", \"")
				.append(tooltip.getId()).append("\");").toString());
		view.execute(new StringBuilder().append("hideCGTooltip(\"").append(tooltip.getId()).append("\");").toString());

		DivContainer selectedLabel = new DivContainer("ldap_selected" + i, certDiv, view);
		selectedLabel.addClass("ldap_selected");
		selectedLabel.setInnerHTML(i18n.get("ldap_cert_selected"));

		Button exportButton = new Button("ldap_exportButton" + i, certDiv, view, () -> i18n.get("ldap_cert_export"));
		exportButton.addClass("cg-button-secondary");
		exportButton.addClass("ldap_exportButton");
		exportButton.onClick((e) -> {
			CertificateUtils.exportCertificate(cert, view);
		});

		// selected button
		Button selectButton = new Button("ldap_selectButton" + i, certDiv, view);

		// A certificate from the caller's selection starts with the label visible and a deselect
		// button; its label's visibility style is never set here.
		if (!initialSelection.contains(cert)) {
			selectedLabel.setStyle("visibility", "hidden");
			selectButton.setInnerHTML(i18n.get("ldap_cert_select"));
		} else { // if the certificate has been previously selected
			selectButton.setInnerHTML(i18n.get("ldap_cert_deselect"));
		}
		selectButton.addClass("cg-button-secondary");
		selectButton.addClass("ldap_selectButton");

		selectButton.onClick((e) -> {

			// The label's visibility style holds the row's selection state. A row that started
			// selected never had the style set, so unless getStyle reports hidden, its first click
			// deselects it. For example, an initially selected certificate clicked twice ends up
			// in selectedCertificates and no longer in deselectedCertificates.
			if (selectedLabel.getStyle("visibility") != null && selectedLabel.getStyle("visibility").equals("hidden")) {
				selectedLabel.setStyle("visibility", "visible");
				selectButton.setInnerHTML(i18n.get("ldap_cert_deselect"));

				// select the certificate
				if (!selectedCertificates.contains(cert)) {
					selectedCertificates.add(cert);
				}
				// Removing the certificate from the other list keeps it in at most one of the two.
				deselectedCertificates.remove(cert);

			} else {
				selectedLabel.setStyle("visibility", "hidden");
				selectButton.setInnerHTML(i18n.get("ldap_cert_select"));

				// deselect the certificate
				if (!deselectedCertificates.contains(cert)) {
					deselectedCertificates.add(cert);
				}
				selectedCertificates.remove(cert);
			}
		});
		view.stopBuffering();
	}

}
