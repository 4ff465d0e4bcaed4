/*
 * Builds the panel shown when a signing run ends, from an OperationResult whose status level picks
 * one of three layouts: full success, mixed (WARNING), or error. The constructor creates the whole
 * element tree between startBuffering and stopBuffering on the view, then adds Esc handling and
 * may open the destination folder on its own. The helper methods read the result, view, menuBar
 * and outcomeArea fields the constructor fills in. showMixedOutcome splits files into failed and
 * other rows, and the two table builders turn file lists into rows. closeInternal takes down the
 * menu bar and the root container.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.ErrorCodeUtils;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTable;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Event;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.core.msg.LanguagesCode;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * This class represents the panel that appears at the end of the signature
 * process. It signals whether the operation was successful, mixed or if it ended
 * in an error. The panel contains two buttons, one to show the folder in which
 * the signed documents are saved and one to close the panel itself.
 */
public class SignatureOutcomePanel extends ClosablePanel {

	/**
	 * Used only to log IOExceptions raised while fetching a row's system file icon; the row is
	 * still built when that happens.
	 */
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Menu bar titles are looked up once when set, while Paragraph and Button texts are passed as
	 * suppliers that call this bundle.
	 */
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/signature/i18n/i18n");

	/**
	 * Every element the panel creates is bound to this view, and addDocumentsWithErrors also uses
	 * it to run a script function.
	 */
	private View view;

	/**
	 * Built before the outcome switch because every branch, including showMixedOutcome, sets its
	 * title; closed again in closeInternal.
	 */
	private CGMenuBar menuBar;

	// Main containers
	private DivContainer mainContainer;
	/**
	 * windowArea holds outcomeArea (icons, messages, tables) followed by operationArea (buttons).
	 */
	private DivContainer windowArea;
	private DivContainer outcomeArea;
	private DivContainer operationArea;

	// Buttons
	private Button showDocumentButton;
	/**
	 * Created after the switch, so in the success case it is appended to operationArea after
	 * showDocumentButton.
	 */
	private Button closeButton;

	// The result of the operation
	private OperationResult<FileToSign> result;

	// This constructor builds the form based on the operation's result
	public SignatureOutcomePanel(DOMElement parentContainer, View view, OperationResult result) {
		// Both fields must be set before the switch, because showMixedOutcome,
		// addDocumentsWithErrors and openDestinationFolder read result through the field rather
		// than through a parameter.
		this.view = view;
		this.result = result;

		// Paired with stopBuffering below; all element creation for the panel happens between the
		// two calls.
		view.startBuffering();

		// Main container
		mainContainer = new DivContainer("sign_SignatureOutcomePanel_mainContainer", parentContainer, view);
		mainContainer.addClass("outcomePanel_mainContainer");

		// Dummy
		DivContainer dummy = new DivContainer("sign_SignatureOutcomePanel_dummy", mainContainer, view);
		dummy.addClass("dummy");

		// Outcome panel
		DivContainer mainArea = new DivContainer("sign_SignatureOutcomePanel", mainContainer, view);
		mainArea.addClass("outcomePanel");
		
		// Menu bar
		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setParent(mainArea)
				.setView(view)
				.setIsMaximizable(false)
				.setIsMinimizable(false)
				.setOnExitClick((e) -> close())
				.build();
		

		// Areas
		windowArea = new DivContainer("sign_SignatureOutcomePanel_windowArea", mainArea, view);
		windowArea.addClass("sign_SignatureOperationPanel_windowArea");
		outcomeArea = new DivContainer("sign_SignatureOutcomePanel_outcomeArea", windowArea, view);
		outcomeArea.addClass("sign_SignatureOutcomePanel_outcomeArea");
		operationArea = new DivContainer("sign_SignatureOutcomePanel_operationArea", windowArea, view);
		operationArea.addClass("outcomePanel_operationArea");

		// Sets the text and the icon according to the result of the operation
		Image icon;
		Paragraph actualOutcome;
		// Any level other than these three leaves outcomeArea empty, but the close button is still
		// added.
		switch (result.getStatus().getLevel()) {
		case SUCCESS:
			// Success
			menuBar.setTitle(i18n.get("signature_outcome_panel__sign_completed__label"));

			// Icon
			icon = new Image("sign_SignatureOutcomePanel_successIcon", outcomeArea, view);
			icon.addClass("sign_SignatureOutcomePanel_icon");
			icon.setSource(ImageHandler.retrieveBase64Image("success.svg"));

			// Outcome
			actualOutcome = new Paragraph("sign_SignatureOutcomePanel_outcome", outcomeArea, view,
					() -> result.getProcessedFiles().size() == 1
							? i18n.get("signature_outcome_panel__document_signed_correctly__label")
							: i18n.get("signature_outcome_panel__documents_signed_correctly__label",
									result.getProcessedFiles().size()));
			actualOutcome.addClass("sign_SignatureOutcomePanel_outcome");

			// Show document button
			showDocumentButton = new Button("sign_SignatureOutcomePanel_operationArea_showDocumentButton",
					operationArea, view, () -> i18n.get("signature_outcome_panel__show_documents__label"));
			showDocumentButton.addClass("cg-button-secondary");
			showDocumentButton.addClass("operationArea_showDocumentButton");
			// Opens the folder first and then closes the panel.
			showDocumentButton.onClick(e -> {
				openDestinationFolder();
				close();
			});
			
			// Hidden when the open-folder setting is "true", since the folder is then opened
			// automatically at the end of the constructor. Also hidden when there is no
			// destination folder and the files are spread over several folders, because
			// openDestinationFolder would then return without opening anything.
			if ("true".equals(ClientProperties.getInstance().get(UserProperties.OPEN_FOLDER_BEHAVIOR, "false"))
					|| (result.getDestinationFolder() == null
							&& !FileSystemUtils.areFilesInSameFolder(result.getProcessedFiles()))) {
				showDocumentButton.setVisible(false);
			}
			
			break;

		case WARNING:
			// Mixed
			showMixedOutcome();
			break;

		case ERROR:
			// ERRORS
			if (result.getProcessedFiles().size() > 1) {
				// More than one file selects the plural key; the singular key still receives the
				// count, which is then 0 or 1.
				menuBar.setTitle(i18n.get("signature_outcome_panel__sign_of_documents_fail__label",
						result.getProcessedFiles().size()));
			} else {
				menuBar.setTitle(i18n.get("signature_outcome_panel__sign_of_document_fail__label",
						result.getProcessedFiles().size()));
			}

			// Icon
			icon = new Image("sign_SignatureOutcomePanel_errorIcon", outcomeArea, view);
			icon.addClass("sign_SignatureOutcomePanel_icon");
			icon.setSource(ImageHandler.retrieveBase64Image("error.svg"));

			// Outcome
			actualOutcome = new Paragraph("sign_SignatureOutcomePanel_outcome", outcomeArea, view,
					() -> result.getProcessedFiles().size() == 1
							? i18n.get("signature_outcome_panel__document_in_error__label")
							: i18n.get("signature_outcome_panel__documents_in_error__label",
									result.getProcessedFiles().size()));
			actualOutcome.addClass("sign_SignatureOutcomePanel_outcome");

			//Table with list of files in error and error message
			DivContainer tableArea = new DivContainer("sign_SignatureOutcomePanel_errorDocumentsTableArea", outcomeArea, view);
			tableArea.addClass("outcomePanel_errorDocumentsTableArea");

			// Every processed file is listed as an error row without checking each file's own
			// result, unlike the mixed case, which filters first.
			addDocumentsWithErrors(tableArea, result.getProcessedFiles());
			break;
		default:
			break;
		}

		// Close button
		closeButton = new Button("sign_SignatureOutcomePanel_operationArea_closeButton", operationArea, view,
				() -> i18n.get("signature_outcome_panel__close__button"));
		closeButton.addClass("cg-button-secondary");
		closeButton.addClass("outcomePanel_operationArea_closeButton");
		closeButton.onClick(e -> close());
		// The close button receives initial focus whatever the outcome.
		closeButton.focus();

		view.stopBuffering();
		// The closeOnEsc handler is attached to the parent container only after the buffered
		// rendering has ended.
		parentContainer.onKeyPress(closeOnEsc);

		// Opens the destination folder if the correct behavior is checked in the
		// settings
		if ("true".equals(ClientProperties.getInstance().get(UserProperties.OPEN_FOLDER_BEHAVIOR, "false"))
				&& !result.getStatus().getLevel().equals(StatusLevel.ERROR)) {
			openDestinationFolder();
		}

	}

	// Mixed outcome
	private void showMixedOutcome() {
		// The mixed outcome reuses the failure titles, with the count of all processed files, not
		// only the failed ones.
		if (result.getProcessedFiles().size() > 1) {
			menuBar.setTitle(i18n.get("signature_outcome_panel__sign_of_documents_fail__label",
					result.getProcessedFiles().size()));
		} else {
			menuBar.setTitle(i18n.get("signature_outcome_panel__sign_of_document_fail__label",
					result.getProcessedFiles().size()));
		}

		Image icon;
		Paragraph actualOutcome;

		// A file counts as failed only when its sign result level is ERROR; every other level,
		// such as WARNING, goes to the successful list.
		List<FileToSign> errorFiles = new ArrayList<>();
		List<FileToSign> successfulFiles = new ArrayList<>();

		for (FileToSign fileToSign : result.getProcessedFiles()) {
			if (StatusLevel.ERROR.equals(fileToSign.getSignResult().getLevel())) {
				errorFiles.add(fileToSign);
			} else {
				successfulFiles.add(fileToSign);
			}
		}

		// ERROR

		// Icon
		icon = new Image("sign_SignatureOutcomePanel_errorIcon", outcomeArea, view);
		icon.addClass("sign_SignatureOutcomePanel_icon");
		icon.setSource(ImageHandler.retrieveBase64Image("error.svg"));

		// Outcome
		actualOutcome = new Paragraph("sign_SignatureOutcomePanel_errorOutcome", outcomeArea, view,
				() -> errorFiles.size() == 1 ? i18n.get("signature_outcome_panel__document_in_error__label")
						: i18n.get("signature_outcome_panel__documents_in_error__label", errorFiles.size()));
		actualOutcome.addClass("sign_SignatureOutcomePanel_outcome");

		// Table with list of files in error and error message
		DivContainer tableArea = new DivContainer("sign_SignatureOutcomePanel_errorDocumentsTableArea", outcomeArea, view);
		tableArea.addClass("outcomePanel_errorDocumentsTableArea");

		addDocumentsWithErrors(tableArea, errorFiles);

		
		//SUCCESS

		// Icon
		icon = new Image("sign_SignatureOutcomePanel_successIcon", outcomeArea, view);
		icon.addClass("sign_SignatureOutcomePanel_icon");
		icon.setSource(ImageHandler.retrieveBase64Image("success.svg"));

		// Outcome
		actualOutcome = new Paragraph("sign_SignatureOutcomePanel_successOutcome", outcomeArea, view,
				() -> successfulFiles.size() == 1 ? i18n.get("signature_outcome_panel__document_success__label")
						: i18n.get("signature_outcome_panel__documents_success__label", successfulFiles.size()));
		actualOutcome.addClass("sign_SignatureOutcomePanel_outcome");

		// Table with list of files successfully signed
		DivContainer successTableArea = new DivContainer("outcomePanel_successDocumentsTableArea_tableBody", outcomeArea, view);
		successTableArea.addClass("outcomePanel_successDocumentsTableArea");

		addSuccessfulDocuments(successTableArea, successfulFiles);
	}
	
	/**
	 * Builds a one-column table with one cell per file, holding the file's system icon and its
	 * HTML-escaped name.
	 */
	private void addSuccessfulDocuments(DOMElement tableArea, List<FileToSign> successfulFiles) {
		CGTable table = new CGTable(tableArea, view, Arrays.asList(i18n.get("signature_outcome_panel__signed_documents__label")));
		
		Paragraph fileName;
		Image fileIcon;
		DivContainer documentCell;
				
		// Document Cell for the file name
		DivContainer documentColumn = table.getColumn(i18n.get("signature_outcome_panel__signed_documents__label"));
		for (FileToSign fileToSign : successfulFiles) {
			String id = GUIUtils.cleanId(fileToSign.getName());
			
			documentCell = new DivContainer(id + "_documentCell", documentColumn, view);
			documentCell.addClass("cg-cell");
			documentCell.addClass("cg-tableBodyFirstCell");
			
			// File icon
			fileIcon = new Image(id + "_icon", documentCell, view);			
			fileIcon.addClass("outcomePanel_fileIcon");
			// When fetching the icon fails, the error is logged and the image keeps no source, so
			// the row is still built.
			try {
				fileIcon.setSource(ImageHandler.retrieveSystemIcon(fileToSign, fileToSign.getName()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			
			// File
			fileName = new Paragraph(id + "_fileName", documentCell, view,
					() -> StringEscapeUtils.escapeHtml4(fileToSign.getName()));
			fileName.addClass("outcomePanel_fileName");
		}
		
	}

	// Creates the rows for the error table
	private void addDocumentsWithErrors(DOMElement tableArea, List<FileToSign> errorFiles) {

		// Columns are fetched later by the same translated labels used here as headers, so the
		// header strings double as column keys.
		CGTable table = new CGTable(tableArea, view,
				Arrays.asList(i18n.get("signature_outcome_panel__documents_to_sign__label"), i18n.get("signature_outcome_panel__error__label")));

		Paragraph fileName, errorMessage;
		DivContainer documentCell, errorCell;
		Image fileIcon;

		// Document Cell for the file name
		DivContainer documentColumn = table.getColumn(i18n.get("signature_outcome_panel__documents_to_sign__label"));
		DivContainer errorColumn = table.getColumn(i18n.get("signature_outcome_panel__error__label"));
		for (FileToSign fileToSign : errorFiles) {
			String id = GUIUtils.cleanId(fileToSign.getName());

			documentCell = new DivContainer(id + "_documentCell", documentColumn, view);
			documentCell.addClass("cg-cell");
			documentCell.addClass("cg-tableBodyFirstCell");

			// File icon
			fileIcon = new Image(id + "_icon", documentCell, view);			
			fileIcon.addClass("outcomePanel_fileIcon");
			try {
				fileIcon.setSource(ImageHandler.retrieveSystemIcon(fileToSign, fileToSign.getName()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}

			// File
			fileName = new Paragraph(id + "_fileName", documentCell, view,
					() -> StringEscapeUtils.escapeHtml4(fileToSign.getName()));
			fileName.addClass("outcomePanel_fileName");

			// Error cell
			errorCell = new DivContainer(id + "_errorCell", errorColumn, view);
			errorCell.addClass("cg-cell");
			

			// Declared final so the Paragraph supplier below can capture it.
			final String errorMsg;
			
			// The file's own sign result takes priority; the overall status is used only when the
			// file has none. The language comes from the user property and defaults to IT;
			// LanguagesCode.valueOf throws IllegalArgumentException if the stored value is not the
			// name of an enum constant.
			if (fileToSign.getSignResult() != null) {
				errorMsg = ErrorCodeUtils.translate(fileToSign.getSignResult(),
						LanguagesCode.valueOf(ClientProperties.getInstance().get(UserProperties.LANGUAGE,
								LanguagesCode.IT.name())));
			} else {
				errorMsg = ErrorCodeUtils.translate(result.getStatus(),
						LanguagesCode.valueOf(ClientProperties.getInstance().get(UserProperties.LANGUAGE,
								LanguagesCode.IT.name())));
			}
			
			// Error message
			errorMessage = new Paragraph(id + "_errorText", errorCell, view,
					() -> errorMsg);
			errorMessage.addClass("outcomePanel_errorText");
			// The same text is also placed in the title attribute of the paragraph.
			errorMessage.setAttribute("title", errorMsg);
		}
		
		// Run once, after all rows of both columns exist.
		view.execute("sign_signatureOutcomeAlignColumn();");

	}

	// Opens the destination folder
	private void openDestinationFolder() {
		// An explicit destination folder wins. Without one, the parent of the first file is used,
		// but only when all processed files share a folder. For example, /a/x.pdf and /a/y.pdf
		// give /a, while /a/x.pdf and /b/y.pdf give no folder and nothing is opened.
		File destinationFolder = result.getDestinationFolder();

		if (destinationFolder == null) {
			if (!FileSystemUtils.areFilesInSameFolder(result.getProcessedFiles())) {
				return;
			}

			destinationFolder = result.getProcessedFiles().get(0).getParentFile();
		}

		FileSystemUtils.openFolder(destinationFolder);
	}
	
	/**
	 * Closes the menu bar first, then removes mainContainer, which is the root of every element
	 * the constructor created.
	 */
	@Override
	protected void closeInternal() {
		menuBar.close();
		mainContainer.remove();
	}
}
