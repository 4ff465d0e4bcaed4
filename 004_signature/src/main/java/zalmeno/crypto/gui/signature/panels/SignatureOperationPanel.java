/*
 * Builds three areas in one buffered pass: the way choice, the PIN panel and a signing indicator.
 * It then reads the inserted cards on a separate thread and keeps the certificate list current
 * through a listener. next() either moves straight to the PIN step for a card or first opens a
 * remote session in the background, setting exactly one of selectedSigner and remoteKeyStore.
 * sign() copies that choice and signs on another thread, which either returns to the PIN step on a
 * wrong PIN or replaces the panel with SignatureOutcomePanel. busy blocks closing and a second
 * sign while a request runs. closed makes sure closing and onClose happen only once.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.provider.remotesign.ACPException;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The signing step of the signature form: the user chooses the way (a certificate on a smart card,
 * or a remote-signature user of the settings with password and OTP), enters the signing PIN, and
 * the request is signed with SignatureFacade on a thread of its own; SignatureOutcomePanel then
 * shows the outcome and closing it closes this panel. A wrong PIN shows the PIN error and lets the
 * user try again; an expired remote password leads to SignaturePasswordExpired.
 */
public class SignatureOperationPanel extends ClosablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/signature/i18n/i18n");

	/**
	 * Every element id of the panel, including option ids, starts with this prefix.
	 */
	private static final String PREFIX = "sign_SignatureOperationPanel_";
	/** Error code of a wrong PIN (card) and of a wrong signing PIN (remote signature). */
	private static final int PIN_WRONG = 2001;
	/**
	 * isPinError also treats this code as a wrong PIN, read from a status or a CapiException. The
	 * string below is treated the same way when it is an ACPException code.
	 */
	private static final int REMOTE_PIN_WRONG = 2016;
	private static final String REMOTE_PIN_WRONG_CODE = "0004";

	private final View view;
	private final DivContainer parent;
	private final SignatureRequest request;

	private final DivContainer mainContainer;
	private final CGMenuBar menuBar;
	private final DivContainer choiceArea;
	private final CGRadioButton cardRadio;
	private final CGRadioButton remoteRadio;
	private final DivContainer cardArea;
	private final CGComboBox<CardSigner> certificateSelector;
	private final Image cardWait;
	private final Paragraph deviceNotFound;
	private final DivContainer remoteArea;
	private final CGComboBox<String> userSelector;
	private final Paragraph noUsers;
	private final PasswordInput passwordInput;
	private final TextInput otpInput;
	private final DivContainer message;
	private final DivContainer loadingArea;
	private final SignatureSigningPinPanel pinPanel;

	/**
	 * The listener is kept in a field so that the same instance can be removed in closeInternal
	 * and in showOutcome.
	 */
	private final Listener<List<CardHandler>> cardsListener = cards -> updateCardSigners(cards);

	/** Way of the current PIN step: the card signer, or (remote) the session key store. */
	private CardSigner selectedSigner;
	/**
	 * next() sets exactly one of these two and clears the other; sign() uses the card signer when
	 * it is not null, otherwise this key store.
	 */
	private KeyStore remoteKeyStore;

	/**
	 * This is set only by showOutcome, so it stays null when the panel is cancelled before
	 * signing.
	 */
	private OperationResult<FileToSign> signatureResult;
	/**
	 * It is volatile because the sign thread clears it while close() and updateCardSigners read it
	 * from other threads.
	 */
	private volatile boolean busy = false;
	/**
	 * It is set by the first close() or by closing the outcome panel, whichever comes first.
	 */
	private boolean closed = false;

	public SignatureOperationPanel(DivContainer parent, View view, SignatureRequest request, String bodyId,
			BaseController controller) {
		this.view = view;
		this.parent = parent;
		this.request = request;

		// Everything created up to stopBuffering below belongs to a single buffering pass.
		view.startBuffering();
		mainContainer = new DivContainer(PREFIX + "mainContainer", parent, view);
		mainContainer.addClass("sign_SignatureOperationPanel_mainContainer");

		DivContainer dummy = new DivContainer(PREFIX + "dummy", mainContainer, view);
		dummy.addClass("dummy");

		DivContainer panel = new DivContainer("sign_SignatureOperationPanel", mainContainer, view);
		panel.addClass("sign_SignatureOperationPanel");

		// A null file list counts as zero, which selects the plural title.
		int count = request.getFileToSigns() == null ? 0 : request.getFileToSigns().size();
		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setAppTitle(count == 1 ? i18n.get("signature_operation_panel__title_single__menubar")
						: i18n.get("signature_operation_panel__title_multiple__menubar", count))
				.setParent(panel)
				.setView(view)
				.setIsMaximizable(false)
				.setIsMinimizable(false)
				.setOnExitClick(e -> close())
				.build();

		DivContainer windowArea = new DivContainer(PREFIX + "windowArea", panel, view);
		windowArea.addClass("sign_SignatureOperationPanel_windowArea");

		// Step 1: the way and its credentials
		choiceArea = new DivContainer(PREFIX + "choiceArea", windowArea, view);
		choiceArea.addClass("sign_SignatureOperationPanel_choiceArea");

		new Paragraph(PREFIX + "wayLabel", choiceArea, view, () -> i18n.get("signature_operation_panel__choose_way__label"))
				.addClass("sign_SignatureOperationPanel_label");
		DivContainer wayArea = new DivContainer(PREFIX + "wayArea", choiceArea, view);
		wayArea.addClass("sign_SignatureOperationPanel_wayArea");
		// Both radios share the group name PREFIX + "way", so checking one unchecks the other.
		cardRadio = new CGRadioButton(PREFIX + "cardRadio", wayArea, view,
				i18n.get("signature_operation_panel__way_card__label"), PREFIX + "way");
		remoteRadio = new CGRadioButton(PREFIX + "remoteRadio", wayArea, view,
				i18n.get("signature_operation_panel__way_remote__label"), PREFIX + "way");

		// Smart card
		cardArea = new DivContainer(PREFIX + "cardArea", choiceArea, view);
		cardArea.addClass("sign_SignatureOperationPanel_wayDetails");
		new Paragraph(PREFIX + "certificateLabel", cardArea, view,
				() -> i18n.get("signature_operation_panel__choose_certificate__label"))
				.addClass("sign_SignatureOperationPanel_label");
		DivContainer certificateRow = new DivContainer(PREFIX + "certificateRow", cardArea, view);
		certificateRow.addClass("sign_SignatureOperationPanel_row");
		certificateSelector = new CGComboBox<>(PREFIX + "certificateSelector", certificateRow, view, bodyId);
		certificateSelector.addComboBoxClass("sign_SignatureOperationPanel_selector");
		// The selector stays disabled until updateCardSigners finds at least one certificate.
		certificateSelector.setDisabled(true);
		cardWait = new Image(PREFIX + "cardWait", certificateRow, view);
		cardWait.setSource(ImageHandler.retrieveBase64Image("loader_as20.gif"));
		cardWait.addClass("sign_SignatureOperationPanel_wait");
		cardWait.setVisible(false);
		deviceNotFound = new Paragraph(PREFIX + "deviceNotFound", cardArea, view,
				() -> i18n.get("signature_operation_panel__device_not_found__label"));
		deviceNotFound.addClass("sign_SignatureOperationPanel_note");

		// Remote signature
		remoteArea = new DivContainer(PREFIX + "remoteArea", choiceArea, view);
		remoteArea.addClass("sign_SignatureOperationPanel_wayDetails");
		// The remote area starts hidden; showWay swaps the two areas whenever a radio changes.
		remoteArea.setVisible(false);
		new Paragraph(PREFIX + "userLabel", remoteArea, view, () -> i18n.get("signature_operation_panel__remote_user__label"))
				.addClass("sign_SignatureOperationPanel_label");
		userSelector = new CGComboBox<>(PREFIX + "userSelector", remoteArea, view, bodyId);
		userSelector.addComboBoxClass("sign_SignatureOperationPanel_selector");
		noUsers = new Paragraph(PREFIX + "noUsers", remoteArea, view,
				() -> i18n.get("signature_operation_panel__no_remote_user__label"));
		noUsers.addClass("sign_SignatureOperationPanel_note");
		noUsers.setVisible(false);

		new Paragraph(PREFIX + "passwordLabel", remoteArea, view,
				() -> i18n.get("signature_operation_panel__remote_password__label"))
				.addClass("sign_SignatureOperationPanel_label");
		DivContainer passwordRow = new DivContainer(PREFIX + "passwordRow", remoteArea, view);
		passwordRow.addClass("sign_SignatureOperationPanel_row");
		passwordInput = new PasswordInput(PREFIX + "passwordInput", passwordRow, view);
		passwordInput.addClass("cg-textInput");
		passwordInput.addClass("sign_SignatureOperationPanel_input");
		SpanContainer passwordHideIcon = new SpanContainer(PREFIX + "password_HideIcon", passwordRow, view);
		passwordHideIcon.addClass("sign_showHideIcon");
		passwordHideIcon.addClass("cg-show-icon");
		// A click calls the page function sign_toggleShowHideIcon with the icon id and the
		// password input id.
		passwordHideIcon.addJavascriptEventListener("click", "function() {sign_toggleShowHideIcon(\"" + PREFIX
				+ "password_HideIcon\", \"" + PREFIX + "passwordInput\");}");

		new Paragraph(PREFIX + "otpLabel", remoteArea, view, () -> i18n.get("signature_operation_panel__otp__label"))
				.addClass("sign_SignatureOperationPanel_label");
		DivContainer otpRow = new DivContainer(PREFIX + "otpRow", remoteArea, view);
		otpRow.addClass("sign_SignatureOperationPanel_row");
		otpInput = new TextInput(PREFIX + "otpInput", otpRow, view);
		otpInput.addClass("cg-textInput");
		otpInput.addClass("sign_SignatureOperationPanel_otpInput");
		otpInput.setAttribute("autocomplete", "off");
		Button callButton = new Button(PREFIX + "callButton", otpRow, view,
				() -> i18n.get("signature_operation_panel__aruba_call__button"));
		callButton.addClass("cg-button-secondary");
		callButton.addClass("sign_SignatureOperationPanel_otpButton");
		// Both OTP buttons go through requestOtp and differ only in the credential type.
		callButton.onClick(e -> requestOtp(RemoteSignatureHandler.CredentialType.CALL));
		Button smsButton = new Button(PREFIX + "smsButton", otpRow, view,
				() -> i18n.get("signature_operation_panel__aruba_sms__button"));
		smsButton.addClass("cg-button-secondary");
		smsButton.addClass("sign_SignatureOperationPanel_otpButton");
		smsButton.onClick(e -> requestOtp(RemoteSignatureHandler.CredentialType.SMS));

		message = new DivContainer(PREFIX + "message", choiceArea, view);
		message.addClass("sign_SignatureOperationPanel_message");
		message.setVisible(false);

		DivContainer navigation = new DivContainer(PREFIX + "navigation", choiceArea, view);
		navigation.addClass("sign_SignatureOperationPanel_navigation");
		Button cancelButton = new Button(PREFIX + "cancelButton", navigation, view,
				() -> i18n.get("signature_operation_panel__button__undo"));
		cancelButton.addClass("cg-button-secondary");
		cancelButton.addClass("sign_SignatureOperationPanel_cancelButton");
		cancelButton.onClick(e -> close());
		Button nextButton = new Button(PREFIX + "nextButton", navigation, view,
				() -> i18n.get("signature_operation_panel__button__next"));
		nextButton.addClass("cg-button");
		nextButton.addClass("sign_SignatureOperationPanel_nextButton");
		nextButton.onClick(e -> next());

		// Step 2: the signing PIN
		pinPanel = new SignatureSigningPinPanel(windowArea, view);
		// Cancelling the PIN step returns to the choice and drops any remote session key store.
		pinPanel.onCancel(this::backToChoice);
		pinPanel.onSign(this::sign);

		// Step 3: signing
		loadingArea = new DivContainer(PREFIX + "loadingArea", windowArea, view);
		loadingArea.addClass("sign_SignatureOperationPanel_loadingArea");
		loadingArea.setVisible(false);
		Image loadingImage = new Image(PREFIX + "loadingImage", loadingArea, view);
		loadingImage.setSource(ImageHandler.retrieveBase64Image("loader_as20.gif"));
		loadingImage.addClass("sign_SignatureOperationPanel_loadingImage");
		new Paragraph(PREFIX + "loadingText", loadingArea, view, () -> i18n.get("signature_operation_panel__signing__label"))
				.addClass("sign_SignatureOperationPanel_label");

		// Remote users are loaded before the card thread starts, so updateCardSigners already
		// knows whether there is a remote way to fall back on.
		loadRemoteUsers();
		cardRadio.onChange(this::showWay);
		remoteRadio.onChange(this::showWay);
		cardRadio.check(false);
		view.stopBuffering();

		mainContainer.focus();
		// Focus on the container lets the inherited closeOnEsc handler receive key presses.
		mainContainer.onKeyPress(closeOnEsc);

		// Cards are read on a thread of their own, so the panel does not wait for the reader.
		new Thread(() -> {
			try {
				CardMonitor.start();
				// The wait image is shown only while the monitor is loading; updateCardSigners
				// sets it again on every update.
				if (CardMonitor.isIsLoading()) {
					cardWait.setVisible(true);
				}
				// The listener is added before the current list is read, so a change in between
				// still reaches the panel.
				CardCertificateListHandler.getInstance().addListener(cardsListener);
				updateCardSigners(CardCertificateListHandler.getInstance().getCardCerts());
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}, "sign-cards").start();
	}

	/** The result of the signature, or null when nothing was signed (cancel). */
	public OperationResult<FileToSign> getSignatureResult() {
		return signatureResult;
	}

	/** Ignored while the request is being signed, and after the first close. */
	@Override
	public void close() {
		// busy refuses closing while the sign thread runs, and closed turns repeated calls into
		// no-ops so super.close runs once.
		if (busy || closed) {
			return;
		}
		closed = true;
		super.close();
	}

	@Override
	protected void closeInternal() {
		// Removing the listener stops later card changes from updating elements that have already
		// been removed.
		CardCertificateListHandler.getInstance().removeListener(cardsListener);
		menuBar.close();
		mainContainer.remove();
	}

	// ------------------------------------------------------------------ step 1: way

	private void showWay() {
		boolean remote = remoteRadio.isChecked();
		view.startBuffering();
		cardArea.setVisible(!remote);
		remoteArea.setVisible(remote);
		message.setVisible(false);
		view.stopBuffering();
	}

	private void loadRemoteUsers() {
		ClientProperties properties = ClientProperties.getInstance();
		String selected = properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "");
		int counter = 0;
		// Entries are trimmed, and blanks and repeats are skipped. For example, "a; b;;a" gives
		// the options a and b with ids user_0 and user_1.
		for (String user : properties.get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "").split(";")) {
			if (!user.trim().isEmpty() && !userSelector.getValues().contains(user.trim())) {
				userSelector.addOption(user.trim(), StringEscapeUtils.escapeHtml4(user.trim()), PREFIX + "user_" + counter++);
			}
		}
		// With no users the selector is replaced by a note. Otherwise the saved user is selected
		// if it is listed, or the first option if not.
		if (userSelector.getValues().isEmpty()) {
			userSelector.setVisible(false);
			noUsers.setVisible(true);
		} else if (userSelector.getValues().contains(selected)) {
			userSelector.setSelected(selected);
		} else {
			userSelector.selectFirst();
		}
	}

	/** Certificates of the inserted cards, qualified ones first. Called from any thread. */
	private synchronized void updateCardSigners(List<CardHandler> cards) {
		List<CardSigner> signers = new ArrayList<>();
		for (CardHandler card : cards) {
			signers.addAll(card.getCardSigners());
		}
		signers.sort((t, u) -> Boolean.compare(u.getValidatedCertificate().getCert().isCompliant(),
				t.getValidatedCertificate().getCert().isCompliant()));
		view.startBuffering();
		// The options are rebuilt from scratch on every call, so removed cards disappear from the
		// list.
		certificateSelector.removeAllOptions();
		int counter = 0;
		for (CardSigner signer : signers) {
			certificateSelector.addOption(signer, StringEscapeUtils.escapeHtml4(signer.getValidatedCertificate().getCertName()),
					PREFIX + "certificate_" + counter++);
		}
		certificateSelector.setDisabled(signers.isEmpty());
		deviceNotFound.setVisible(signers.isEmpty());
		if (!signers.isEmpty()) {
			certificateSelector.selectFirst();
		}
		cardWait.setVisible(CardMonitor.isIsLoading());
		view.stopBuffering();
		// With no card but remote users, the remote way is offered first.
		if (signers.isEmpty() && !userSelector.getValues().isEmpty() && cardRadio.isChecked() && !busy) {
			// The busy test keeps the way from switching under a request that is being signed.
			remoteRadio.check(true);
		}
	}

	private void showMessage(String html, boolean error) {
		view.startBuffering();
		message.setInnerHTML(html);
		// The opposite style class is removed before this one is added, so the message never
		// carries both.
		message.removeClass(error ? "sign_SignatureOperationPanel_message_info" : "sign_SignatureOperationPanel_message_error");
		message.addClass(error ? "sign_SignatureOperationPanel_message_error" : "sign_SignatureOperationPanel_message_info");
		message.setVisible(true);
		view.stopBuffering();
	}

	/** Sends an OTP to the chosen remote user (the password is checked by the service). */
	private void requestOtp(RemoteSignatureHandler.CredentialType type) {
		String user = userSelector.getSelectedValue();
		String password = passwordInput.getText();
		// Only the user and a non-empty password are needed here; the OTP is what this request
		// sends.
		if (user == null || password == null || password.isEmpty()) {
			showMessage(i18n.get("signature_operation_panel__missing_credentials__label"), true);
			return;
		}
		// The user is set on RemoteSignatureHandler before the background call.
		RemoteSignatureHandler.setUser(user, password);
		runInBackground(() -> {
			String result = RemoteSignatureHandler.sendCredentials(type);
			boolean call = type == RemoteSignatureHandler.CredentialType.CALL;
			// "OK" reports success. A result ending in "KO-no sendable credential" gets its own
			// message, results starting with "0001" or "0002" report an invalid user, and anything
			// else gets the generic failure for the type.
			if ("OK".equals(result)) {
				showMessage(i18n.get(call ? "signature_form__changepassword__arubacall_ok" : "signature_form__changepassword__sms_ok"), false);
			} else if (result.endsWith("KO-no sendable credential")) {
				showMessage(i18n.get(call ? "signature_form__step2__arubacall_kono" : "signature_form__changepassword__sms_kono"), true);
			} else if (result.startsWith("0002") || result.startsWith("0001")) {
				showMessage(i18n.get("signature_form__changepassword__user_invalid"), true);
			} else {
				showMessage(i18n.get(call ? "signature_form__changepassword__arubacall_ko" : "signature_form__changepassword__sms_ko"), true);
			}
		});
	}

	/** Checks the way's data and goes to the PIN step (a remote session is opened first). */
	private void next() {
		// The card way needs only a selected certificate. The remote way needs a user, a non-empty
		// password and a non-blank OTP.
		if (!remoteRadio.isChecked()) {
			selectedSigner = certificateSelector.getSelectedValue();
			if (selectedSigner == null) {
				showMessage(i18n.get("signature_operation_panel__device_not_found__label"), true);
				return;
			}
			remoteKeyStore = null;
			showPinStep();
			return;
		}
		String user = userSelector.getSelectedValue();
		String password = passwordInput.getText();
		String otp = otpInput.getText();
		if (user == null || password == null || password.isEmpty() || otp == null || otp.trim().isEmpty()) {
			showMessage(i18n.get("signature_operation_panel__missing_credentials__label"), true);
			return;
		}
		RemoteSignatureHandler.setUser(user, password);
		// The session is opened on a background thread. The OTP field is cleared whether opening
		// succeeds or fails, so each OTP has to be typed again.
		runInBackground(() -> {
			try {
				remoteKeyStore = RemoteSignatureHandler.openSession(otp.trim());
				selectedSigner = null;
				otpInput.setText("");
				showPinStep();
			} catch (ACPException e) {
				logger.error("Remote signature login failed: " + e.getMessage(), e);
				otpInput.setText("");
				// "0005" opens the password-change panel; the other codes choose which message to
				// show.
				switch (e.getCode()) {
				case "0005":
					openPasswordExpired(user, password);
					break;
				case "0001":
				case "0002":
					showMessage(i18n.get("signature_form__changepassword__user_invalid"), true);
					break;
				case "0003":
					showMessage(i18n.get("signature_operation_panel__otp_invalid__label"), true);
					break;
				case "0009":
					showMessage(i18n.get("signature_form__changepassword_revocated_suspended_certificate"), true);
					break;
				default:
					showMessage(i18n.get("signature_form__changepassword_connection_problems"), true);
					break;
				}
			}
		});
	}

	/** The password-change panel over the form; closing it brings this panel back. */
	private void openPasswordExpired(String user, String password) {
		// The form is hidden while the password panel is shown. On close, the old password is
		// cleared so the new one has to be entered.
		mainContainer.setVisible(false);
		SignaturePasswordExpired expired = new SignaturePasswordExpired(parent, view, user, password);
		expired.onClose(() -> {
			passwordInput.setText("");
			mainContainer.setVisible(true);
			showMessage(i18n.get("signature_operation_panel__password_changed__label"), false);
			mainContainer.focus();
		});
	}

	// ------------------------------------------------------------------ step 2: PIN

	private void showPinStep() {
		view.startBuffering();
		message.setVisible(false);
		choiceArea.setVisible(false);
		pinPanel.show();
		view.stopBuffering();
		// The PIN input is reset only after the panel is visible again.
		view.execute("sign_resetPinInput();");
	}

	private void backToChoice() {
		// Dropping the key store means the next remote attempt opens a new session.
		remoteKeyStore = null;
		view.startBuffering();
		pinPanel.hide();
		choiceArea.setVisible(true);
		view.stopBuffering();
	}

	private void sign() {
		String pin = pinPanel.getPin();
		// An empty PIN, or a click while a request runs, does nothing.
		if (pin == null || pin.isEmpty() || busy) {
			return;
		}
		// The choice is copied into locals before the thread starts, so a later next() or
		// backToChoice cannot change what this request uses.
		CardSigner signer = selectedSigner;
		KeyStore remote = remoteKeyStore;
		// busy is set on the calling thread before the worker starts, so a second click or a close
		// is refused at once.
		busy = true;
		view.startBuffering();
		pinPanel.hide();
		loadingArea.setVisible(true);
		view.stopBuffering();
		new Thread(() -> {
			OperationResult<FileToSign> result = null;
			boolean wrongPin = false;
			try {
				if (signer != null) {
					wrongPin = !fillFromCard(signer, pin);
				} else {
					request.setKeyStore(remote);
					// The remote key store's first alias is used as the signing key.
					request.setAlias(Collections.list(remote.aliases()).get(0));
					request.setKeyStorePassword(pin);
				}
				if (!wrongPin) {
					// Time stamp data is filled and earlier results are cleared before the facade
					// runs, so isWrongPin sees only this attempt.
					fillTimeStampData();
					resetResults();
					result = runFacade(request);
					wrongPin = isWrongPin(result);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				result = new OperationResult<>(new Status(StatusLevel.ERROR, e), request.getFileToSigns(),
						request.getDestinationFolder());
			} finally {
				// busy is cleared before the UI is updated, so after a wrong PIN the user can sign
				// again or close.
				busy = false;
			}
			// On a wrong PIN the same request object is kept and the PIN step comes back with its
			// error shown.
			if (wrongPin) {
				view.startBuffering();
				loadingArea.setVisible(false);
				pinPanel.setPinError();
				pinPanel.show();
				view.stopBuffering();
				view.execute("sign_resetPinInput();");
			} else {
				showOutcome(result);
			}
		}, "sign-request").start();
	}

	@SuppressWarnings("unchecked")
	private static OperationResult<FileToSign> runFacade(SignatureRequest request) {
		return SignatureFacade.sign(request);
	}

	/**
	 * Key store, alias and PIN of the card signer; false (nothing filled) when the card refuses the
	 * PIN.
	 */
	private boolean fillFromCard(CardSigner signer, String pin) throws CapiException {
		// The PIN is checked before the key store is read. A CapiException with any code other
		// than PIN_WRONG is rethrown and ends in sign()'s ERROR result.
		Card card = signer.getCard();
		try {
			card.checkPin(pin);
		} catch (CapiException e) {
			if (e.getErrorCode() == PIN_WRONG) {
				return false;
			}
			throw e;
		}
		request.setKeyStore(card.getKeyStore());
		request.setAlias(signer.getAlias());
		request.setKeyStorePassword(pin);
		return true;
	}

	/** TSA account of the settings (time stamps and TSD), and the trust store for level LT. */
	private void fillTimeStampData() {
		ClientProperties properties = ClientProperties.getInstance();
		TSAData tsaData = new TSAData();
		// Missing TSA settings default to empty strings.
		tsaData.setTSAUrl(properties.get(ServerProperties.TSA_SERVER_ADDRESS, ""));
		tsaData.setTSAUser(properties.get(ServerProperties.TSA_ACCOUNT, ""));
		tsaData.setTSAPassword(properties.get(ServerProperties.TSA_PASSWORD, ""));
		tsaData.setTSAPolicy(properties.get(ServerProperties.TSA_POLICY, ""));
		request.setTsaData(tsaData);
		// A certificate database is added only for level LT and only when the request has none. If
		// loading it fails, the error is logged and signing goes on without it.
		if (SignatureLevel.LT.equals(request.getSignatureLevel()) && request.getCertDb() == null) {
			try {
				request.setCertDb(ValidationFacade.getValidatorConfig().getCertDb());
			} catch (Exception e) {
				logger.error("Trust store not available: " + e.getMessage(), e);
			}
		}
	}

	/** Every file is signed afresh: results of an earlier attempt (a wrong PIN) are dropped. */
	private void resetResults() {
		// Clearing every file's result keeps a previous attempt's statuses out of isWrongPin and
		// out of the outcome.
		for (FileToSign file : request.getFileToSigns()) {
			file.setSignResult(null);
		}
		if (request.getAsiceFileToSign() != null) {
			request.getAsiceFileToSign().setSignResult(null);
		}
	}

	/**
	 * True when the request failed because of the PIN: the card's or the remote service's wrong-PIN
	 * error on the request, or on the files when none of them was signed.
	 */
	private static boolean isWrongPin(OperationResult<FileToSign> result) {
		// A null result, a null status or a successful request never counts as a wrong PIN.
		if (result == null || result.getStatus() == null || StatusLevel.SUCCESS.equals(result.getStatus().getLevel())) {
			return false;
		}
		if (isPinError(result.getStatus())) {
			return true;
		}
		boolean pinError = false;
		// Any signed file means the outcome is shown. For example, with three files where two
		// carry a PIN error and one has no result, this returns true; if one file succeeded, it
		// returns false.
		for (FileToSign file : result.getProcessedFiles()) {
			Status s = file.getSignResult();
			if (s != null && StatusLevel.SUCCESS.equals(s.getLevel())) {
				return false;
			}
			pinError |= s != null && isPinError(s);
		}
		return pinError;
	}

	private static boolean isPinError(Status status) {
		if (status.getErrorCode() == PIN_WRONG || status.getErrorCode() == REMOTE_PIN_WRONG) {
			return true;
		}
		// The cause chain is walked until it ends, or until a throwable returns itself as its own
		// cause.
		for (Throwable t = status.getException(); t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof ACPException && REMOTE_PIN_WRONG_CODE.equals(((ACPException) t).getCode())) {
				return true;
			}
			if (t instanceof CapiException && (((CapiException) t).getErrorCode() == PIN_WRONG
					|| ((CapiException) t).getErrorCode() == REMOTE_PIN_WRONG)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ step 3: outcome

	/** Replaces this panel with the outcome panel; closing that closes this panel. */
	private void showOutcome(OperationResult<FileToSign> result) {
		// The result is stored before the outcome panel is built. The listener, menu bar and
		// container are then removed just as closeInternal does.
		signatureResult = result;
		view.startBuffering();
		CardCertificateListHandler.getInstance().removeListener(cardsListener);
		menuBar.close();
		mainContainer.remove();
		view.stopBuffering();
		SignatureOutcomePanel outcome = new SignatureOutcomePanel(parent, view, result);
		// Closing the outcome marks this panel closed and runs onClose once; any later close() on
		// this panel returns early.
		outcome.onClose(() -> {
			if (!closed) {
				closed = true;
				if (onClose != null) {
					onClose.run();
				}
			}
		});
	}

	/**
	 * The task runs on a "sign-remote" thread, and anything it throws is only logged; its messages
	 * are shown from that thread through showMessage.
	 */
	private void runInBackground(Runnable task) {
		new Thread(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}, "sign-remote").start();
	}
}
