/*
 * Builds a modal panel that shows the TSA user name, asks for the password and then runs the
 * timestamp marking. The constructor creates every element between the view's startBuffering and
 * stopBuffering calls, and the mark button starts disabled. Clicking mark hides the panel, puts
 * the password into the request, calls the facade and opens an outcome panel on the shared file
 * list. Closing that outcome panel closes this one and removes the successfully marked files from
 * the shared list. Back, exit and Esc only close the panel.
 */
package zalmeno.crypto.gui.timestamp.panels;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.TimestampFacade;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.TimeStampRequest;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.timestamp.models.FilesToMarkHandler;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimestampInsertCredentialsPanel extends ClosablePanel {

	// Logger
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	// Graphical resources
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/timestamp/i18n/i18n");

	// Main container
	private DivContainer mainContainer;

	// Panel's menu bar
	private CGMenuBar menuBar;

	// Window area
	private DivContainer windowArea;
	private DivContainer insertPasswordLabel;
	private DivContainer userNameLabel;
	private DivContainer userName;
	private DivContainer passwordContainer;
	private DivContainer passwordLabel;
	private PasswordInput passwordInput;

	// Button area
	private DivContainer buttonArea;
	private Button backButton;
	private Button markButton;

	// Buttons' listeners
	private Listener<Event> backClickListener;
	private Listener<Event> markClickListener;

	// Files to mark handler
	private FilesToMarkHandler filesToMarkHandler = FilesToMarkHandler.getInstance();

	/**
	 * Constructor of the Timestamp Insert Credentials panel.
	 * 
	 * @param parent              DOM parent element.
	 * @param nOfFiles            number of documents to mark.
	 * @param timestampRequest    object that will be filled with timestamp request
	 *                            data.
	 * @param view                view to use for the interaction with the native
	 *                            component.
	 */
	public TimestampInsertCredentialsPanel(DOMElement parent, int nOfFiles, TimeStampRequest timestampRequest, View view) {
		super();
		// Every element below is created before the matching stopBuffering call near the end of
		// the constructor; panel focus and Esc handling are set only after it.
		view.startBuffering();

		/* INITIALIZE THE MAIN AND DUMMY CONTAINERS */
		mainContainer = new DivContainer("timestamp_insertCredentials_mainContainer", parent, view);
		mainContainer.addClass("timestamp_insertCredentials_mainContainer");
		DivContainer dummyContainer = new DivContainer("timestamp_insertCredentials_dummy", mainContainer, view);
		dummyContainer.addClass("dummy");

		/* INITIALIZE THE CONTAINER OF THE SIGNATURE CONTENT */
		DivContainer signaturePanelContainer = new DivContainer("timestamp_insertCredentials", mainContainer, view);
		signaturePanelContainer.addClass("timestamp_insertCredentials");

		// Initialize the menu bar
		this.menuBar = CGMenuBar.getMinimalMenuBarBuilder().setParent(signaturePanelContainer).setView(view)
				.setIsMaximizable(false).setIsMinimizable(false).setOnExitClick(evt -> this.close()).build();

		// Set panel's title
		if (nOfFiles == 1) {
			// Exactly one file gets the singular title. Any other count, zero included, puts the
			// number between two message parts, so 3 files read part1 + " 3 " + part2.
			menuBar.setTitle(i18n.get("timestamp_form_menubar_insertCredentials_single"));
		} else {
			menuBar.setTitle(i18n.get("timestamp_form_menubar_insertCredentials_multiple1") + " " + nOfFiles + " "
					+ i18n.get("timestamp_form_menubar_insertCredentials_multiple2"));
		}

		/* INITIALIZE WINDOW AREA */
		windowArea = new DivContainer("timestamp_insertCredentials_windowArea", signaturePanelContainer, view);
		windowArea.addClass("timestamp_insertCredentials_windowArea");

		// Insert password label
		insertPasswordLabel = new DivContainer("timestamp_insertCredentials_insertPasswordLabel", windowArea, view);
		insertPasswordLabel.addClass("timestamp_insertCredentials_insertPasswordLabel");
		insertPasswordLabel.setInnerHTML(i18n.get("timestamp_form_insertPasswordLabel_insertCredentials"));

		// User name label
		userNameLabel = new DivContainer("timestamp_userNameLabel", windowArea, view);
		userNameLabel.addClass("timestamp_userNameLabel");
		userNameLabel.setInnerHTML(i18n.get("timestamp_form_userLabel_insertCredentials"));

		// User name
		userName = new DivContainer("timestamp_userName", windowArea, view);
		userName.addClass("timestamp_userName");
		// The request and its TSA data must be non-null here; only a missing user name is
		// tolerated, and it leaves this cell empty.
		if (timestampRequest.getTsaData().getTSAUser() != null) {
			userName.setInnerHTML(timestampRequest.getTsaData().getTSAUser());
		}

		// Password container
		passwordContainer = new DivContainer("timestamp_passwordContainer", windowArea, view);

		// Password label
		passwordLabel = new DivContainer("timestamp_passwordLabel", passwordContainer, view);
		passwordLabel.addClass("timestamp_passwordLabel");
		passwordLabel.setInnerHTML(i18n.get("timestamp_form_passwordLabel_insertCredentials"));

		// Password text input
		passwordInput = new PasswordInput("timestamp_passwordTextInput", passwordContainer, view);
		passwordInput.addClass("cg-textInput");
		passwordInput.addClass("timestamp_passwordTextInput");
		passwordInput.focus();

		// Show hide password icon container
		SpanContainer showHidePassContainer = new SpanContainer("timestamp_password_HideIcon", passwordContainer, view);
		showHidePassContainer.addClass("timestamp_showHideIcon");
		showHidePassContainer.addClass("cg-show-icon");
		// The show/hide toggle runs in page script and finds its elements by id, so these string
		// ids must match the ids given to the span and the password input.
		showHidePassContainer.addJavascriptEventListener("click",
		"function() {timestamp_toggleShowHideIcon(\"timestamp_password_HideIcon\", \"timestamp_passwordTextInput\");}");

		// No Java code here re-enables the mark button, so enabling it is left to this keyup
		// script, which receives the password input and mark button ids. Renaming either id breaks
		// the link.
		passwordInput.addJavascriptEventListener("keyup",
				"function(e){passwordTextInputKeyUp(\"timestamp_passwordTextInput\", \"timestamp_markButton\");}");

		/* INITIALIZE THE BUTTONS AREA */
		buttonArea = new DivContainer("timestamp_insertCredentials_buttonArea", signaturePanelContainer, view);
		buttonArea.addClass("timestamp_insertCredentials_buttonArea");

		// Initialize the back button
		backButton = new Button("timestamp_insertCredentials_backButton", buttonArea, view, () -> i18n.get("timestamp_form_back_insertCredentials"));
		backClickListener = evt -> close();
		backButton.addClass("cg-button-secondary");
		backButton.addClass("timestamp_backButton");
		backButton.onClick(backClickListener);

		// Initialize the mark button
		markButton = new Button("timestamp_markButton", buttonArea, view, () -> i18n.get("timestamp_form__button__sign"));
		// The button starts disabled so marking cannot run before the keyup script enables it.
		markButton.setDisable(true);
		markClickListener = event -> {
			try {
				// mark documents
				mainContainer.setVisible(false);
				// The field's text at click time is copied into the request just before marking.
				timestampRequest.getTsaData().setTSAPassword(passwordInput.getText());
				// An IOException from the facade skips the outcome panel and goes to the catch
				// branch.
				OperationResult operationResult = TimestampFacade.mark(timestampRequest);

				// The mark type is passed on so the outcome panel can choose its messages for that
				// kind of mark.
				TimestampOutcomePanel timestampOutcomePanel = new TimestampOutcomePanel(parent, view,
						filesToMarkHandler.getFileList(), operationResult, timestampRequest.getMarkType());
				// When the outcome panel closes, this panel closes too, and the shared list is
				// pruned so that only files still needing a mark remain.
				timestampOutcomePanel.onClose(() -> {
					close();
					List<FileToSign> signedFiles = new ArrayList<>();
					for (FileToSign fileToSign : filesToMarkHandler.getFileList()) {
						// Each file's sign result must be non-null. Only SUCCESS counts as marked;
						// any other level keeps the file in the list.
						if (fileToSign.getSignResult().getLevel().equals(StatusLevel.SUCCESS)) {
							signedFiles.add(fileToSign);
						}
					}
					// With 3 files and 3 successes the list is cleared. With 3 files and 2
					// successes those 2 are removed and 1 stays, ready for another attempt.
					if (signedFiles.size() == filesToMarkHandler.getFileList().size()) {
						//All the files are marked, I can clean the list
						filesToMarkHandler.clear();
					} else {
						filesToMarkHandler.removeAll(signedFiles);
					}
				});
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				// No outcome panel opens: this panel shows again under an error alert, so the user
				// can retry or go back.
				mainContainer.setVisible(true);
				// The alert is attached to the same parent as this panel, and its close button is
				// its only action.
				CGAlert.builder(view).setAlertId("timestamp_markErrorAlert").setParent(parent)
						.setTitle(i18n.get("timestamp_outcome_panel__error__label"))
						.setBodyText(i18n.get("capi_exception__file_write_error")).setType(CGAlert.AlertType.ERROR)
						.setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, null)).build();
			}
		};
		markButton.onClick(markClickListener);
		markButton.addClass("cg-button");
		markButton.addClass("timestamp_markButton");

		// Focus and the Esc handler are set after buffering stops; closeOnEsc comes from
		// ClosablePanel.
		view.stopBuffering();
		mainContainer.focus();
		mainContainer.onKeyPress(closeOnEsc);
	}

	@Override
	protected void closeInternal() {
		// The menu bar is closed before mainContainer, the root created under the parent that
		// holds every element this panel built, is removed.
		menuBar.close();
		mainContainer.remove();
	}

}
