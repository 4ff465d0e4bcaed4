/*
 * Collects the key material for a decryption request and then runs it. The constructor builds the
 * form inside a buffered view update, starts card monitoring, registers a listener for card
 * changes, and fills the certificate list once with the cards already read. decrypt() checks the
 * chosen option, builds a TokenSpi, stores it on the shared request, runs DecryptFacade.decrypt in
 * the same call, hides this form and opens a DecryptOutcomePanel. Closing the outcome panel closes
 * this panel, which unregisters the card listener. The DOM of the form goes away only through
 * remove().
 */
package zalmeno.crypto.gui.encrypt.panels;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.DecryptFacade;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.DecryptRequest;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.ErrorCodeUtils;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;

import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.core.msg.LanguagesCode;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Token step of the decrypt form: a certificate of the smart card (CardMonitor and
 * CardCertificateListHandler) or a PKCS#12 file (DecryptFacade.buildSoftToken), and the PIN. Decrypt
 * runs DecryptFacade.decrypt and replaces the step with the outcome panel; closing that closes
 * this panel too.
 */
public class DecryptTokenPanel extends ClosablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/decrypt");

	/**
	 * parent and view are kept so that decrypt() can place the outcome panel under the same
	 * parent.
	 */
	private final DOMElement parent;
	private final View view;
	/**
	 * This shared request is changed in place: decrypt() sets its token before passing it to the
	 * facade.
	 */
	private final DecryptRequest request;

	private final DivContainer mainContainer;
	private final CGMenuBar menuBar;
	private final CGRadioButton cardRadio;
	private final CGComboBox<CardSigner> cardSelector;
	private final Paragraph noCardLabel;
	private final Paragraph p12Label;
	private final PasswordInput pinInput;
	private final Paragraph errorLabel;
	/**
	 * Stays null until the user picks a file. It gates the PKCS#12 branch of decrypt(), and it
	 * stops showCards from switching the selection back to the card option.
	 */
	private String p12Path;
	private DecryptOutcomePanel outcomePanel;

	/**
	 * Held in a field so that the object passed to addListener is the same object passed to
	 * removeListener in closeInternal.
	 */
	private final Listener<List<CardHandler>> cardsListener = this::showCards;

	public DecryptTokenPanel(DOMElement parent, View view, DecryptRequest request) {
		this.parent = parent;
		this.view = view;
		this.request = request;
		int count = request.getFiles().size();

		view.startBuffering();
		mainContainer = new DivContainer("decrypt_TokenPanel_mainContainer", parent, view);
		mainContainer.addClass("decrypt_TokenPanel_mainContainer");
		new DivContainer("decrypt_TokenPanel_dummy", mainContainer, view).addClass("dummy");
		DivContainer panel = new DivContainer("decrypt_TokenPanel", mainContainer, view);
		panel.addClass("decrypt_panel");
		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setAppTitle(count == 1 ? i18n.get("decrypt_token_panel__title_single")
						: i18n.get("decrypt_token_panel__title_multiple", count))
				.setIsMaximizable(false)
				.setIsMinimizable(false)
				.setParent(panel)
				.setOnExitClick(event -> close())
				.setView(view)
				.build();

		DivContainer body = new DivContainer("decrypt_TokenPanel_body", panel, view);
		body.addClass("decrypt_panel_body");
		new Paragraph("decrypt_TokenPanel_choose", body, view, () -> i18n.get("decrypt_token_panel__choose_token"))
				.addClass("decrypt_panel_title");

		// The card option and the PKCS#12 option are created with the same group name,
		// "decrypt_token".
		cardRadio = new CGRadioButton("decrypt_TokenPanel_cardRadio", body, view,
				i18n.get("decrypt_token_panel__smartcard"), "decrypt_token");
		DivContainer cardArea = new DivContainer("decrypt_TokenPanel_cardArea", body, view);
		cardArea.addClass("decrypt_panel_option");
		// The selector starts disabled; showCards enables it only when at least one certificate is
		// listed.
		cardSelector = new CGComboBox<>("decrypt_TokenPanel_cardSelector", cardArea, view, parent.getId());
		cardSelector.addComboBoxClass("decrypt_TokenPanel_cardSelector");
		cardSelector.setDisabled(true);
		noCardLabel = new Paragraph("decrypt_TokenPanel_noCard", cardArea, view, () -> i18n.get("decrypt_token_panel__no_card"));
		noCardLabel.addClass("decrypt_panel_note");

		CGRadioButton p12Radio = new CGRadioButton("decrypt_TokenPanel_p12Radio", body, view,
				i18n.get("decrypt_token_panel__pkcs12"), "decrypt_token");
		DivContainer p12Area = new DivContainer("decrypt_TokenPanel_p12Area", body, view);
		p12Area.addClass("decrypt_panel_option");
		Button p12Button = new Button("decrypt_TokenPanel_p12Button", p12Area, view,
				() -> i18n.get("decrypt_token_panel__pkcs12_browse"));
		p12Button.addClass("cg-button-secondary");
		p12Label = new Paragraph("decrypt_TokenPanel_p12Label", p12Area, view, () -> i18n.get("decrypt_token_panel__pkcs12_none"));
		p12Label.addClass("decrypt_panel_note");
		// The PKCS#12 option is checked after the dialog even when the user cancels it. In that
		// case p12Path keeps its previous value.
		p12Button.onClick(event -> {
			chooseP12();
			p12Radio.check(false);
		});

		DivContainer pinArea = new DivContainer("decrypt_TokenPanel_pinArea", body, view);
		pinArea.addClass("decrypt_panel_pin");
		new Paragraph("decrypt_TokenPanel_pinLabel", pinArea, view, () -> i18n.get("decrypt_token_panel__pin"));
		pinInput = new PasswordInput("decrypt_TokenPanel_pin", pinArea, view);
		pinInput.addClass("cg-textInput");
		// Starts empty and hidden; showError fills it and makes it visible.
		errorLabel = new Paragraph("decrypt_TokenPanel_error", body, view, () -> "");
		errorLabel.addClass("decrypt_panel_error");
		errorLabel.setVisible(false);

		DivContainer buttons = new DivContainer("decrypt_TokenPanel_buttons", panel, view);
		buttons.addClass("decrypt_panel_buttons");
		Button backButton = new Button("decrypt_TokenPanel_back", buttons, view, () -> i18n.get("decrypt_token_panel__back"));
		backButton.addClass("cg-button-secondary");
		backButton.onClick(event -> close());
		Button decryptButton = new Button("decrypt_TokenPanel_decrypt", buttons, view, () -> i18n.get("decrypt_token_panel__decrypt"));
		decryptButton.addClass("cg-button");
		decryptButton.onClick(event -> decrypt());
		// Enter in the PIN field decrypts.
		pinInput.addJavascriptEventListener("keyup",
				"function(evt) {cgEnterPresses(evt, \"" + decryptButton.getId() + "\");}");

		// The PKCS#12 option is the default. showCards can switch to the card option when
		// certificates exist and no file has been chosen.
		p12Radio.check(false);
		view.stopBuffering();
		mainContainer.focus();
		mainContainer.onKeyPress(closeOnEsc);

		// The listener is registered first, then the current list is read directly, so cards read
		// before this panel existed are shown too.
		CardMonitor.start();
		CardCertificateListHandler.getInstance().addListener(cardsListener);
		showCards(CardCertificateListHandler.getInstance().getCardCerts());
	}

	/** Refills the certificate list from the cards read now; the card option is chosen when there are some. */
	private synchronized void showCards(List<CardHandler> cards) {
		List<CardSigner> signers = new ArrayList<>();
		// Signers from all cards are merged into one list, so a card holding several certificates
		// adds several options.
		cards.forEach(card -> signers.addAll(card.getCardSigners()));
		view.startBuffering();
		cardSelector.removeAllOptions();
		int counter = 0;
		for (CardSigner signer : signers) {
			// Each label reads "certificate name (card name)", HTML-escaped. Option ids restart at
			// 0 on every refill.
			cardSelector.addOption(signer, StringEscapeUtils.escapeHtml4(signer.getValidatedCertificate().getCertName()
					+ " (" + signer.getCard().getName() + ")"), "decrypt_TokenPanel_card_" + counter++);
		}
		noCardLabel.setVisible(signers.isEmpty());
		cardSelector.setDisabled(signers.isEmpty());
		if (!signers.isEmpty()) {
			cardSelector.selectFirst();
			// Once a PKCS#12 file is chosen, newly read cards no longer switch the selected
			// option.
			if (p12Path == null) {
				cardRadio.check(false);
			}
		}
		view.stopBuffering();
	}

	private void chooseP12() {
		FileDialog dialog = new FileDialog(view, i18n.get("decrypt_token_panel__pkcs12_dialog"),
				new String[] { "*.p12;*.pfx", "*.*" });
		List<String> paths = dialog.showOpenDialog(false);
		// A cancelled dialog, with a null or empty result, leaves the earlier path and label as
		// they were.
		if (paths != null && !paths.isEmpty()) {
			p12Path = paths.get(0);
			p12Label.setInnerHTML(StringEscapeUtils.escapeHtml4(p12Path));
		}
	}

	/** Builds the token the user chose, decrypts and shows the outcome; a missing choice shows why. */
	private void decrypt() {
		String pin = pinInput.getText();
		TokenSpi token;
		// Each branch checks its source first and the PIN second, so a missing card or file is
		// reported before a missing PIN. Either error returns before the request is touched.
		if (cardRadio.isChecked()) {
			CardSigner signer = cardSelector.getSelectedValue();
			if (signer == null) {
				showError(i18n.get("decrypt_token_panel__missing_card"));
				return;
			}
			if (pin == null || pin.isEmpty()) {
				showError(i18n.get("decrypt_token_panel__missing_pin"));
				return;
			}
			token = signer.getCard().getToken(pin);
		} else {
			if (p12Path == null) {
				showError(i18n.get("decrypt_token_panel__missing_file"));
				return;
			}
			if (pin == null || pin.isEmpty()) {
				showError(i18n.get("decrypt_token_panel__missing_pin"));
				return;
			}
			// Any exception from building the soft token is logged and translated as an ERROR
			// status into the token-error message. The form stays open so the user can try again.
			try {
				token = DecryptFacade.buildSoftToken(p12Path, pin);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				showError(i18n.get("decrypt_token_panel__token_error", ErrorCodeUtils.translate(
						new Status(StatusLevel.ERROR, e), language())));
				return;
			}
		}
		request.setToken(token);
		// Runs in this call. The outcome panel is built only after the facade returns its result.
		OperationResult<?> result = DecryptFacade.decrypt(request);

		// The form is hidden, not removed, so its elements stay in the page until remove() is
		// called.
		mainContainer.setVisible(false);
		outcomePanel = new DecryptOutcomePanel(parent, view, request.getFiles(), result);
		// Closing the outcome panel closes this panel too, which stops the card listener.
		outcomePanel.onClose(this::close);
	}

	private void showError(String message) {
		// Escaped because the text is set as inner HTML.
		errorLabel.setInnerHTML(StringEscapeUtils.escapeHtml4(message));
		errorLabel.setVisible(true);
	}

	/**
	 * Also used by DecryptOutcomePanel to translate errors. A missing setting defaults to IT, and
	 * a stored name that is not a LanguagesCode constant makes valueOf throw, which also falls
	 * back to IT.
	 */
	static LanguagesCode language() {
		try {
			return LanguagesCode.valueOf(ClientProperties.getInstance().get(UserProperties.LANGUAGE, LanguagesCode.IT.name()));
		} catch (IllegalArgumentException e) {
			return LanguagesCode.IT;
		}
	}

	@Override
	protected void closeInternal() {
		// Only stops listening and closes the menu bar; the form's elements are left to remove().
		CardCertificateListHandler.getInstance().removeListener(cardsListener);
		menuBar.close();
	}

	/** Removes the step from the page (the outcome panel removes itself when it closes). */
	public void remove() {
		mainContainer.remove();
	}
}
