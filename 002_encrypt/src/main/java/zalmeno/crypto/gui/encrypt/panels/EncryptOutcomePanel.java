/*
 * Builds the result dialog shown after an encryption run and lets the user dismiss it or open the
 * folder holding the output. The constructor lays out the whole DOM inside one buffered update,
 * then picks a layout from the overall status level: a table of every file for ERROR, split error
 * and success tables for WARNING, or a success message with an optional show-documents button for
 * SUCCESS. The result and file list stay in fields so that openDestinationFolder and the table
 * builders can read them. The menu bar exit, the close button, the container's key handler and the
 * show-documents button all lead to close(), which ends in closeInternal.
 */
package zalmeno.crypto.gui.encrypt.panels;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToEncrypt;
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
import zalmeno.desktop.Listener;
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

public class EncryptOutcomePanel extends ClosablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/i18n");

	private View view;

	private CGMenuBar menuBar;
	private DivContainer mainContainer;
	private DivContainer windowArea;
	private DivContainer outcomeArea;
	private DivContainer operationArea;
	private Button showDocumentButton;
	private Button closeButton;

	/**
	 * Every file of the run; ERROR lists all of them in the error table, while WARNING splits them
	 * by each file's own result.
	 */
	private List<FileToEncrypt> files;
	private Listener<Event> closeListener;
	private Listener<Event> showDocumentListener;
	/**
	 * Overall result; its status level chooses the layout, and its destination folder or processed
	 * files feed openDestinationFolder.
	 */
	private OperationResult<File> result;

	public EncryptOutcomePanel(DOMElement parent, View view, List<FileToEncrypt> files, OperationResult<File> result) {
		super();
		this.view = view;
		this.files = files;
		this.result = result;

		// Buffering groups all the DOM creation below; it ends just before the container is
		// focused and given its key handler.
		view.startBuffering();
		this.mainContainer = new DivContainer("encrypt_OutcomePanel_mainContainer", parent, view);
		mainContainer.addClass("outcomePanel_mainContainer");

		DivContainer dummy = new DivContainer("encrypt_OutcomePanel_dummy", mainContainer, view);
		dummy.addClass("dummy");

		DivContainer outcome = new DivContainer("encrypt_OutcomePanel", mainContainer, view);
		outcome.addClass("outcomePanel");
		// Minimal menu bar without maximize or minimize; its exit button closes this panel the
		// same way the close button does.
		menuBar = CGMenuBar.getMinimalMenuBarBuilder().setParent(outcome).setView(view).setIsMaximizable(false)
				.setIsMinimizable(false).setOnExitClick((event) -> {
					close();
				}).build();

		windowArea = new DivContainer("encrypt_OutcomePanel_windowArea", outcome, view);
		windowArea.addClass("encrypt_OutcomePanel_windowArea");
		outcomeArea = new DivContainer("encrypt_OutcomePanel_outcomeArea", windowArea, view);
		outcomeArea.addClass("outcomePanel_outcomeArea");
		operationArea = new DivContainer("encrypt_OutcomePanel_operationArea", windowArea, view);
		operationArea.addClass("outcomePanel_operationArea");

		// Only ERROR, WARNING and SUCCESS add content; any other level falls to default, leaving
		// the menu bar without a title and only the close button.
		switch (result.getStatus().getLevel()) {
		case ERROR:
			// The title key switches between singular and plural, and the count is passed in both
			// cases, e.g. 3 files gives the multiple-files label formatted with 3.
			if (files.size() == 1) {
				menuBar.setTitle(i18n.get("encrypt_outcome_panel__menubar_error_single_file__label", files.size()));
			} else {
				menuBar.setTitle(i18n.get("encrypt_outcome_panel__menubar_error_multiple_files__label", files.size()));
			}
			Image errorIcon = new Image("encrypt_OutcomePanel_errorIcon", outcomeArea, view);
			errorIcon.addClass("outcomePanel_icon");
			errorIcon.setSource(ImageHandler.retrieveBase64Image("error.svg"));
			// The paragraph text comes from a lambda that chooses singular or plural wording from
			// the file count.
			Paragraph outcomeMessageError = new Paragraph("encrypt_OutcomePanel_outcome", outcomeArea, view, () -> {
				if (files.size() == 1) {
					return i18n.get("encrypt_outcome_panel__document_in_error__label");
				} else {
					return i18n.get("encrypt_outcome_panel__documents_in_error__label", files.size());
				}
			});
			outcomeMessageError.addClass("outcomePanel_outcome");

			DivContainer errorDocumentsTableArea = new DivContainer("encrypt_OutcomePanel_errorDocumentsTableArea",
					outcomeArea, view);
			errorDocumentsTableArea.addClass("outcomePanel_errorDocumentsTableArea");
			// In ERROR every file of the run goes into the table, not only the files whose own
			// result is an error.
			populateErrorTable(errorDocumentsTableArea, files);
			break;
		case WARNING:
			// Mixed outcomes
			showWarningOutcome();
			break;
		case SUCCESS:
			if (files.size() == 1) {
				menuBar.setTitle(i18n.get("encrypt_outcome_panel__menubar_success_single_file_label", files.size()));
			} else {
				menuBar.setTitle(i18n.get("encrypt_outcome_panel__menubar_success_multiple_files__label", files.size()));
			}
			DivContainer mainMessageContainer = new DivContainer("encrypt_outcome_panel_mainMessageContainer",
					outcomeArea, view);
			Image successIcon = new Image("encrypt_OutcomePanel_successIcon", mainMessageContainer, view);
			successIcon.addClass("outcomePanel_icon");
			successIcon.setSource(ImageHandler.retrieveBase64Image("success.svg"));
			Paragraph outcomeMessageSuccess = new Paragraph("encrypt_OutcomePanel_outcome", mainMessageContainer, view,
					() -> {
						if (files.size() == 1) {
							return i18n.get("encrypt_outcome_panel__document_encrypted_correctly__label");
						} else {
							return i18n.get("encrypt_outcome_panel__documents_encrypted_correctly__label", files.size());
						}
					});
			outcomeMessageSuccess.addClass("outcomePanel_outcome");
			showDocumentButton = new Button("encrypt_OutcomePanel_operationArea_showDocumentButton", operationArea,
					view, () -> i18n.get("encrypt_outcome_panel__show_documents__label"));
			showDocumentButton.addClass("cg-button-secondary");
			showDocumentButton.addClass("operationArea_showDocumentButton");

			// Opens the output folder and then closes, so a single click both reveals the files
			// and dismisses the panel.
			showDocumentListener = (event) -> {
				openDestinationFolder();
				close();
			};
			showDocumentButton.onClick(showDocumentListener);
			// The button stays visible only when automatic opening is off (property not "true",
			// default "false") and a folder is known, either an explicit destination or one shared
			// by all processed files. Example: auto-open "true" hides it, because the folder is
			// opened at the end of the constructor; auto-open "false" with outputs in two
			// different folders also hides it, since openDestinationFolder would have nothing to
			// open.
			if (!((!"true".equals(ClientProperties.getInstance().get(UserProperties.OPEN_FOLDER_BEHAVIOR,
					"false")))
					&& (result.getDestinationFolder() != null
							|| FileSystemUtils.areFilesInSameFolder(result.getProcessedFiles())))) {
				showDocumentButton.setVisible(false);
			}
			break;
		default:
			break;
		}
		closeListener = (event) -> {
			close();
		};

		// The close button is added for every status level, after any show-documents button in the
		// operation area.
		closeButton = new Button("encrypt_OutcomePanel_operationArea_closeButton", operationArea, view,
				() -> i18n.get("encrypt_outcome_panel__close__button"));
		closeButton.addClass("cg-button-secondary");
		closeButton.addClass("outcomePanel_operationArea_closeButton");
		closeButton.onClick(closeListener);
		closeButton.focus();
		view.stopBuffering();
		// The container is focused after buffering ends, which moves focus away from the close
		// button, so key presses reach the Esc handler attached to the container.
		mainContainer.focus();
		mainContainer.onKeyPress(closeOnEsc);
		// Auto-open runs for every level except ERROR, so a WARNING run with some failures also
		// opens the folder; it runs only after the panel is fully built.
		if ("true".equals(ClientProperties.getInstance().get(UserProperties.OPEN_FOLDER_BEHAVIOR,
				"false")) && !result.getStatus().getLevel().equals(StatusLevel.ERROR)) {
			openDestinationFolder();
		}
	}

	/**
	 * Shows the resume in the case of WARNING statuses.
	 */
	private void showWarningOutcome() {
		if (files.size() == 1) {
			menuBar.setTitle(i18n.get("encrypt_outcome_panel__menubar_warning_single_file__label", files.size()));
		} else {
			menuBar.setTitle(i18n.get("encrypt_outcome_panel__menubar_warning_multiple_files__label", files.size()));
		}
		// Each file is sorted by its own result: a null result or an ERROR level counts as failed,
		// and every other level, including WARNING, counts as succeeded.
		List<FileToEncrypt> errorFiles = new ArrayList<FileToEncrypt>();
		List<FileToEncrypt> successFiles = new ArrayList<FileToEncrypt>();
		for (FileToEncrypt file : files) {
			if (file.getEncrytpResult() != null && !StatusLevel.ERROR.equals(file.getEncrytpResult().getLevel())) {
				successFiles.add(file);
			} else {
				errorFiles.add(file);
			}
		}
		// The error block (icon, count message, table) comes first, followed by the success block
		// in the same outcome area.
		Image errorIcon = new Image("encrypt_OutcomePanel_errorIcon", outcomeArea, view);
		errorIcon.addClass("outcomePanel_icon");
		errorIcon.setSource(ImageHandler.retrieveBase64Image("error.svg"));
		Paragraph errorOutcome = new Paragraph("encrypt_OutcomePanel_errorOutcome", outcomeArea, view, () -> {
			// The wording counts only the failed files, e.g. 2 failures out of 5 gives the plural
			// label formatted with 2.
			if (errorFiles.size() == 1) {
				return i18n.get("encrypt_outcome_panel__document_in_error__label");
			} else {
				return i18n.get("encrypt_outcome_panel__documents_in_error__label", errorFiles.size());
			}
		});
		errorOutcome.addClass("outcomePanel_outcome");

		DivContainer errorDocumentsTableArea = new DivContainer("outcomePanel_errorDocumentsTableArea", outcomeArea,
				view);
		errorDocumentsTableArea.addClass("outcomePanel_errorDocumentsTableArea");
		populateErrorTable(errorDocumentsTableArea, errorFiles);

		Image successIcon = new Image("encrypt_OutcomePanel_successIcon", outcomeArea, view);
		successIcon.addClass("outcomePanel_icon");
		successIcon.setSource(ImageHandler.retrieveBase64Image("success.svg"));
		Paragraph successOutcome = new Paragraph("encrypt_OutcomePanel_successOutcome", outcomeArea, view, () -> {
			if (successFiles.size() == 1) {
				return i18n.get("encrypt_outcome_panel__document_success__label");
			} else {
				return i18n.get("encrypt_outcome_panel__documents_success__label", successFiles.size());
			}
		});
		successOutcome.addClass("outcomePanel_outcome");

		DivContainer successDocumentsTableArea = new DivContainer("encrypt_OutcomePanel_successDocumentsTableArea",
				outcomeArea, view);
		successDocumentsTableArea.addClass("outcomePanel_successDocumentsTableArea");
		populateSuccessTable(successDocumentsTableArea, successFiles);
	}

	/**
	 * Builds a one-column table of encrypted files; each row holds the system icon for the file
	 * and its name.
	 */
	private void populateSuccessTable(DOMElement parent, List<FileToEncrypt> files) {
		CGTable table = new CGTable(parent, view,
				Arrays.asList(i18n.get("encrypt_outcome_panel__encrypted_documents__label")));
		// The column is looked up by the same translated header text used to create the table, so
		// both calls must use the same key.
		DivContainer documentColumn = table.getColumn(i18n.get("encrypt_outcome_panel__encrypted_documents__label"));
		for (FileToEncrypt file : files) {
			// The element ids for this row are derived from the file name through cleanId.
			String id = GUIUtils.cleanId(file.getName());
			DivContainer cell = new DivContainer(id + "_documentCell", documentColumn, view);
			cell.addClass("cg-cell");
			cell.addClass("cg-tableBodyFirstCell");
			Image fileIcon = new Image(id + "_icon", cell, view);
			fileIcon.addClass("outcomePanel_fileIcon");
			// If the system icon cannot be read, the error is logged and the row keeps its name
			// without an icon source.
			try {
				fileIcon.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			Paragraph fileName = new Paragraph(id + "_fileName", cell, view,
					() -> StringEscapeUtils.escapeHtml4(file.getName()));
			fileName.addClass("outcomePanel_fileName");
		}
	}

	/**
	 * Populates the table of errors, including the column of files and the column
	 * of file-specific error messages
	 */
	private void populateErrorTable(DOMElement parent, List<FileToEncrypt> files) {
		// Two headers, document and error; each pass of the loop adds one cell to each column for
		// the same file.
		CGTable table = new CGTable(parent, view, Arrays.asList(i18n.get("encrypt_outcome_panel__documents_to_encrypt__label"),
				i18n.get("encrypt_outcome_panel__error__label")));
		DivContainer documentColumn = table.getColumn(i18n.get("encrypt_outcome_panel__documents_to_encrypt__label"));
		DivContainer errorColumn = table.getColumn(i18n.get("encrypt_outcome_panel__error__label"));
		for (FileToEncrypt file : files) {
			String id = GUIUtils.cleanId(file.getName());
			DivContainer cell = new DivContainer(id + "_documentCell", documentColumn, view);
			cell.addClass("cg-cell");
			cell.addClass("cg-tableBodyFirstCell");
			Image fileIcon = new Image(id + "_icon", cell, view);
			fileIcon.addClass("outcomePanel_fileIcon");
			try {
				fileIcon.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}

			Paragraph fileName = new Paragraph(id + "_fileName", cell, view,
					() -> StringEscapeUtils.escapeHtml4(file.getName()));
			fileName.addClass("outcomePanel_fileName");
			DivContainer cellError = new DivContainer(id + "_errorCell", errorColumn, view);
			cellError.addClass("cg-cell");
			// The per-file result is translated into the user's language. The LANGUAGE property
			// defaults to IT, and a stored value that is not a LanguagesCode constant name makes
			// valueOf throw IllegalArgumentException.
			String message = ErrorCodeUtils.translate(file.getEncrytpResult(),
					LanguagesCode.valueOf(ClientProperties.getInstance().get(UserProperties.LANGUAGE,LanguagesCode.IT.name())));
			Paragraph errorText = new Paragraph(id + "_errorText", cellError, view, () -> message);
			errorText.addClass("outcomePanel_errorText");
			// The full message is also set as the title attribute, so the same text appears as a
			// hover tooltip.
			errorText.setAttribute("title", message);
		}
		// Runs a page-side script after the loop, so the script sees the complete table.
		view.execute("encrypt_OutcomeAlignColumn();");
	}

	/**
	 * Opens the destination folder after a successful operation
	 */
	private void openDestinationFolder() {
		// An explicit destination is used first. Otherwise the parent of the first processed file
		// is used, but only when all processed files share one folder: files a and b in folder out
		// open out, while files in two folders open nothing.
		File destinationFolder = result.getDestinationFolder();
		if (destinationFolder == null) {
			if (!FileSystemUtils.areFilesInSameFolder(result.getProcessedFiles())) {
				return;
			} else {
				destinationFolder = result.getProcessedFiles().get(0).getParentFile();
			}
		}
		FileSystemUtils.openFolder(destinationFolder);

	}

	@Override
	protected void closeInternal() {
		// Closes the menu bar before removing the container that holds it.
		menuBar.close();
		mainContainer.remove();
	}

}
