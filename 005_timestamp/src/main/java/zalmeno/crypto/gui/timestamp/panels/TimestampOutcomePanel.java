package zalmeno.crypto.gui.timestamp.panels;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.TimestampFacade;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.timestamp.utils.ErrorCodeUtils;
import zalmeno.crypto.gui.utils.ClosablePanel;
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

//Panel showing the outcome of the timestamp marking operation
public class TimestampOutcomePanel extends ClosablePanel {

	// Logger
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	// Graphical resources
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/timestamp/i18n/i18n");

	//View
	private View view;

	// Main container
	private DivContainer mainContainer;
	private CGMenuBar menuBar;

	// Window area
	private DivContainer windowArea;
	private DivContainer outcomeArea;

	private DivContainer operationArea;

	// Buttons
	private Button showDocumentButton;
	private Button closeButton;

	// Files to be signed
	private List<FileToSign> files;
	
	// Result of the marking operation
	private OperationResult<File> result;

	// Listeners
	private Listener<Event> closeListener;
	private Listener<Event> showDocumentListener;

	/**
	 * Constructor of the Outcome marking panel.
	 * 
	 * @param parent        DOM parent element.
	 * @param view          view to use for the interaction with the native
	 *                      component.
	 * @param files         details of the files to mark.
	 * @param result        result of the marking operation.
	 * @param type          type of the timestamp mark.
	 */
	public TimestampOutcomePanel(DOMElement parent, View view, List<FileToSign> files, OperationResult result, TimestampFacade.TimestampType type) {
		// Shows one of three layouts, chosen by the level of the overall result. ERROR lists every
		// file as failed. SUCCESS shows a summary and a button to open the output folder. WARNING
		// splits the files into failed and marked.
		super();
		this.view = view;
		this.files = files;
		this.result = result;
		// Every element is built between startBuffering and stopBuffering. The folder opening and
		// the focus come after stopBuffering.
		view.startBuffering();

		// Initialize the main and dummy containers
		this.mainContainer = new DivContainer("timestamp_SignatureOutcomePanel_mainContainer", parent, view);
		this.mainContainer.addClass("outcomePanel_mainContainer");
		DivContainer dummyContainer = new DivContainer("timestamp_SignatureOutcomePanel_dummy", this.mainContainer, view);
		dummyContainer.addClass("dummy");

		// Initialize the container of the panel content
		DivContainer panelContainer = new DivContainer("timestamp_SignatureOutcomePanel", this.mainContainer, view);
		panelContainer.addClass("outcomePanel");

		// Initialize the menu bar
		this.menuBar = CGMenuBar.getMinimalMenuBarBuilder().setParent(panelContainer).setView(view).setIsMaximizable(false)
				.setIsMinimizable(false).setOnExitClick(evt -> this.close()).build();

		// Initialize window area
		this.windowArea = new DivContainer("timestamp_SignatureOutcomePanel_windowArea", panelContainer, view);
		this.windowArea.addClass("timestamp_SignatureOperationPanel_windowArea");

		// Initialize outcome area
		this.outcomeArea = new DivContainer("timestamp_SignatureOutcomePanel_outcomeArea", this.windowArea, view);
		this.outcomeArea.addClass("outcomePanel_outcomeArea");

		// Initialize operation area
		this.operationArea = new DivContainer("timestamp_SignatureOutcomePanel_operationArea", this.windowArea, view);
		this.operationArea.addClass("outcomePanel_operationArea");

		// Depending on the file status we want to display an different outcome
		switch (result.getStatus().getLevel())
		{
		// The plural title is used for more than one file, and the singular for one or none. The
		// count is passed to both keys.
		case ERROR:
			// Set panel's title
			if (this.files.size() > 1)
			{
				this.menuBar.setTitle(i18n.get("timestamp_outcome_panel__sign_of_documents_fail__label", files.size()));
			}
			else
			{
				this.menuBar.setTitle(i18n.get("timestamp_outcome_panel__sign_of_document_fail__label", files.size()));
			}

			// Initialize error icon
			Image errorIcon = new Image("timestamp_SignatureOutcomePanel_errorIcon", this.outcomeArea, view);
			errorIcon.addClass("outcomePanel_icon");

			errorIcon.setSource(ImageHandler.retrieveBase64Image("error.svg"));

			// Initialize the outcome
			Paragraph outcome = new Paragraph("timestamp_SignatureOutcomePanel_outcome", this.outcomeArea, view, () -> {
				// Exactly one file uses the singular text. Any other count, 0 included, uses the
				// text formatted with the count.
				if(files.size() == 1){
					return i18n.get("timestamp_outcome_panel__document_in_error__label");
				}else{
					return i18n.get("timestamp_outcome_panel__documents_in_error__label", files.size());
				}
			});
			outcome.addClass("outcomePanel_outcome");

			// Initialize errors area
			DivContainer errorsArea = new DivContainer("timestamp_SignatureOutcomePanel_errorDocumentsTableArea", this.outcomeArea, view);
			errorsArea.addClass("outcomePanel_errorDocumentsTableArea");

			// Fill the error table
			this.fillErrorDocumentsTable(errorsArea, this.files);
			break;
		case SUCCESS:
			// Set panel's title
			if (this.files.size() > 1)
			{
				this.menuBar.setTitle(i18n.get("timestamp_outcome_panel__sign_of_documents__label", this.files.size()));
			}
			else
			{
				this.menuBar.setTitle(i18n.get("timestamp_outcome_panel__sign_of_document__label", this.files.size()));
			}

			// Initialize success container
			DivContainer successOutcomeContainer = new DivContainer("timestamp_mainMessageContainer", this.outcomeArea,
					view);

			// Initialize success icon
			Image successIcon = new Image("timestamp_SignatureOutcomePanel_successIcon", successOutcomeContainer, view);
			successIcon.addClass("outcomePanel_icon");

			successIcon.setSource(ImageHandler.retrieveBase64Image("success.svg"));

			// Initialize the outcome
			outcome = new Paragraph("timestamp_SignatureOutcomePanel_outcome", successOutcomeContainer, view, () -> {
				if(files.size() == 1){
					return i18n.get("timestamp_outcome_panel__document_signed_correctly__label");
				}else{
					return i18n.get("timestamp_outcome_panel__documents_signed_correctly__label", files.size());
				}
			});
			outcome.addClass("outcomePanel_outcome");
			
			//Show info message only for TSR marks
			if(type.equals(TimestampFacade.TimestampType.TSR)){
				//Info message
				DivContainer tsrWarning = new DivContainer("timestamp_SignatureOutcomePanel_tsrWarning", this.outcomeArea, view);
				tsrWarning.addClass("outcomePanel_tsrWarning");
				
				//Info icon
				Image infoIcon = new Image("timestamp_infoBlue", tsrWarning, view);
				infoIcon.addClass("icon_infoBlue");
				infoIcon.setSource(ImageHandler.retrieveBase64Image("info.svg"));
				
				new Paragraph("timestamp_SignatureOutcomePanel_tsrWarningParagraph", tsrWarning, view, () -> i18n.get("timestamp_outcome_panel__documents_tsr_warning"));
			}

			// Initialize the show document button
			this.showDocumentButton = new Button("timestamp_SignatureOutcomePanel_operationArea_showDocumentButton",
					this.operationArea, view, () -> i18n.get("timestamp_outcome_panel__show_documents__label"));
			this.showDocumentButton.addClass("cg-button-secondary");
			this.showDocumentButton.addClass("operationArea_showDocumentButton");
			// Opens the output folder and then closes this panel.
			this.showDocumentListener = evt -> {
				//Open the destination folder
				openDestinationFolder();
				close();
			};
			this.showDocumentButton.onClick(showDocumentListener);

			// Hide the button when the folder is opened automatically or there is no common folder to open
			if ("true".equals(ClientProperties.getInstance().get(UserProperties.OPEN_FOLDER_BEHAVIOR, "false"))
					|| (result.getDestinationFolder() == null && !FileSystemUtils.areFilesInSameFolder(result.getProcessedFiles())))
			{
				this.showDocumentButton.setVisible(false);
			}

			break;
		// Used when some files were marked and others failed.
		case WARNING:
			// Some documents were marked and some others failed
			showWarningOutcome();
			break;
		}

		// Close button
		this.closeListener = evt -> close();
		this.closeButton = new Button("timestamp_SignatureOutcomePanel_operationArea_closeButton", this.operationArea, view,
				() -> i18n.get("timestamp_outcome_panel__close__button"));
		this.closeButton.addClass("cg-button-secondary");
		this.closeButton.addClass("outcomePanel_operationArea_closeButton");
		this.closeButton.onClick(closeListener);
		this.closeButton.focus();

		view.stopBuffering();
		
		// Auto-open runs for SUCCESS and WARNING but never for ERROR, and only when the property
		// is exactly "true".
		if ("true".equals(ClientProperties.getInstance().get(UserProperties.OPEN_FOLDER_BEHAVIOR, "false")) 
				&& !result.getStatus().getLevel().equals(StatusLevel.ERROR))
		{
			openDestinationFolder();
		}

		this.mainContainer.focus();
		this.mainContainer.onKeyPress(this.closeOnEsc);
	}

	/**
	 * Show a page with information about the outcome of the marking operation, when it
	 * results in possible warnings.
	 */
	private void showWarningOutcome() {

		// Set panel's title
		if (this.files.size() > 1)
		{
			// Uses the same failure titles as the ERROR case, with the total file count.
			this.menuBar.setTitle(i18n.get("timestamp_outcome_panel__sign_of_documents_fail__label", this.files.size()));
		}
		else
		{
			this.menuBar.setTitle(i18n.get("timestamp_outcome_panel__sign_of_document_fail__label" , this.files.size()));
		}

		// Categorize the files depending on their marking outcome
		List<FileToSign> errorFiles = new ArrayList<FileToSign>();
		List<FileToSign> successFiles = new ArrayList<FileToSign>();

		// Only ERROR counts as failed, and every other level goes to the success list. Each file's
		// sign result must be non-null.
		for (FileToSign file : files)
		{
			if (StatusLevel.ERROR.equals(file.getSignResult().getLevel()))
			{
				errorFiles.add(file);
			}
			else
			{
				successFiles.add(file);
			}
		}

		// Initialize error icon
		Image errorIcon = new Image("timestamp_SignatureOutcomePanel_errorIcon", this.outcomeArea, view);
		errorIcon.addClass("outcomePanel_icon");
		errorIcon.setSource(ImageHandler.retrieveBase64Image("error.svg"));

		// Initialize the error outcome
		Paragraph errorOutcome = new Paragraph("timestamp_SignatureOutcomePanel_errorOutcome", this.outcomeArea, view, () -> {
			if(errorFiles.size() == 1){
				return i18n.get("timestamp_outcome_panel__document_in_error__label");
			}else{
				return i18n.get("timestamp_outcome_panel__documents_in_error__label", errorFiles.size());
			}
		});
		errorOutcome.addClass("outcomePanel_outcome");

		// Initialize errors area
		DivContainer errorsArea = new DivContainer("timestamp_SignatureOutcomePanel_errorDocumentsTableArea", this.outcomeArea, view);
		errorsArea.addClass("outcomePanel_errorDocumentsTableArea");

		// Fill the error table
		this.fillErrorDocumentsTable(errorsArea, errorFiles);

		// Initialize success icon
		Image successIcon = new Image("timestamp_SignatureOutcomePanel_successIcon", this.outcomeArea, view);
		successIcon.addClass("outcomePanel_icon");
		successIcon.setSource(ImageHandler.retrieveBase64Image("success.svg"));

		// Initialize the success outcome
		Paragraph successOutcome = new Paragraph("timestamp_SignatureOutcomePanel_successOutcome", this.outcomeArea, view, () -> {
			if(successFiles.size() == 1){
				return i18n.get("timestamp_outcome_panel__document_success__label");
			}else{
				return i18n.get("timestamp_outcome_panel__documents_success__label", successFiles.size());
			}
		});
		successOutcome.addClass("outcomePanel_outcome");

		// Initialize success area
		DivContainer successArea = new DivContainer("timestamp_SignatureOutcomePanel_errorDocumentsTableArea_tableBody", this.outcomeArea, view);
		successArea.addClass("outcomePanel_successDocumentsTableArea");

		// Fill the success table
		this.fillSignedDocumentsTable(successArea, successFiles);

	}

	/**
	 * Show a table with the documents signed correctly.
	 * 
	 * @param parent         DOM parent element.
	 * @param successFiles   documents marked correctly.
	 */
	private void fillSignedDocumentsTable(DOMElement parent, List<FileToSign> successFiles) {
		// Initialize the files table
		CGTable filesTable = new CGTable(parent, this.view, Arrays.asList(i18n.get("timestamp_outcome_panel__signed_documents__label")));
		DivContainer documentCell = filesTable.getColumn(i18n.get("timestamp_outcome_panel__signed_documents__label"));

		// Fill the files table
		for (FileToSign file : successFiles)
		{
			// Element ids come from the cleaned file name. Two files whose names clean to the same
			// id would give duplicate element ids.
			String docID = GUIUtils.cleanId(file.getName());
			// Retrieve the document cell
			DivContainer docCell = new DivContainer(docID + "_documentCell", documentCell, this.view);
			docCell.addClass("cg-cell");
			docCell.addClass("cg-tableBodyFirstCell");

			// Retrieve the document icon
			Image documentIcon = new Image(docID + "_icon", docCell, this.view);
			documentIcon.addClass("outcomePanel_fileIcon");
			try
			{
				// If the icon can't be loaded, the error is logged and the row still shows the
				// name, without an icon.
				documentIcon.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
			} catch (IOException e)
			{
				// If any error occurs, manage it
				logger.error(e.getMessage(), e);
			}

			// Retrieve the document name
			Paragraph documentName = new Paragraph(docID + "_fileName", docCell, this.view, () -> StringEscapeUtils.escapeHtml4(file.getName()));
			documentName.addClass("outcomePanel_fileName");
		}

	}

	/**
	 * Show a table with the documents that could not be signed.
	 * 
	 * @param parent       DOM parent element.
	 * @param erroredFiles documents whose marking failed.
	 */
	private void fillErrorDocumentsTable(DOMElement parent, List<FileToSign> erroredFiles) {
		// Initialize the files table
		CGTable filesTable = new CGTable(parent, this.view, Arrays.asList(i18n.get("timestamp_outcome_panel__documents_to_sign__label"), i18n.get("timestamp_outcome_panel__error__label")));
		DivContainer documentCell = filesTable.getColumn(i18n.get("timestamp_outcome_panel__documents_to_sign__label"));
		DivContainer errorCell = filesTable.getColumn(i18n.get("timestamp_outcome_panel__error__label"));

		// Fill the files table
		for (FileToSign file : erroredFiles)
		{
			// Retrieve the document cell
			String docID = GUIUtils.cleanId(file.getName());
			DivContainer docCell = new DivContainer(docID + "_documentCell", documentCell, this.view);
			docCell.addClass("cg-cell");
			docCell.addClass("cg-tableBodyFirstCell");

			// Retrieve the document icon
			Image documentIcon = new Image(docID + "_icon", docCell, this.view);
			documentIcon.addClass("outcomePanel_fileIcon");
			try
			{
				documentIcon.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
			} catch (IOException e)
			{
				// If any error occurs, manage it
				logger.error(e.getMessage(), e);
			}

			// Retrieve the document name
			Paragraph documentName = new Paragraph(docID + "_fileName", docCell, this.view, () -> StringEscapeUtils.escapeHtml4(file.getName()));
			documentName.addClass("outcomePanel_fileName");

			// Retrieve the error cell
			DivContainer errorDivCell = new DivContainer(docID + "_errorCell", errorCell, this.view);
			errorDivCell.addClass("cg-cell");
			// The language comes from the user properties and defaults to IT. valueOf throws
			// IllegalArgumentException if the stored value isn't a LanguagesCode constant name.
			String errorMessage = ErrorCodeUtils.translate(file.getSignResult(), LanguagesCode.valueOf(ClientProperties.getInstance().get(UserProperties.LANGUAGE, LanguagesCode.IT.name())));

			// Retrieve error name
			Paragraph error = new Paragraph(docID + "_errorText", errorDivCell, this.view, () -> errorMessage);
			error.addClass("outcomePanel_errorText");
			// The full message is also set as the title attribute, so it shows on hover.
			error.setAttribute("title", errorMessage);
		}

		// Runs after all rows exist, so the alignment covers every row.
		this.view.execute("timestamp_signatureOutcomeAlignColumn();");
	}

	/**
	 * Opens the recorded destination folder. Failing that, it opens the parent of the first
	 * processed file when all processed files share one folder. Otherwise nothing opens.
	 */
	private void openDestinationFolder() {
		// The destination folder on which the user decided to store the output
		File destinationFolder = null;
		// If the destination folder has already been stored, we can simply read it
		if ((destinationFolder = result.getDestinationFolder()) == null)
		{
			// If the files are not in the same folder do not open any folder
			if (!FileSystemUtils.areFilesInSameFolder(result.getProcessedFiles()))
			{
				return;
			}
			
			destinationFolder = result.getProcessedFiles().get(0).getParentFile();
		}

		FileSystemUtils.openFolder(destinationFolder);
	}
	
	@Override
	protected void closeInternal() {
		// Menu bar first, then the whole container with every child element.
		this.menuBar.close();
		this.mainContainer.remove();
	}

}
