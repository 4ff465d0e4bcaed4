/*
 * Shows a dialog for choosing an encryption certificate from the smartcards the client currently
 * reads. The constructor builds the layout with the selector and Add button disabled and a
 * device-not-found message shown. It then starts a background thread that loads the current card
 * certificates and subscribes to reload and certificate-list events. updateCardSigners rebuilds
 * the selector on each update and enables or disables the controls depending on whether any signer
 * exists. Add stores the chosen certificate and closes; callers read it back through
 * getSelectedCertificate, which returns null after Cancel. closeInternal unsubscribes the
 * listeners but leaves the DOM in place for remove() to take away.
 */
package zalmeno.crypto.gui.encrypt.panels;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.encrypt.model.CertsForEnryptHandler;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptSmartcardPanel extends ClosablePanel {
	
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/i18n");
	public static final Logger logger = LoggerFactory.getLogger(EncryptSmartcardPanel.class);

	private final View view;

	private DivContainer mainContainer;
	private DivContainer smartCardArea;
	private DivContainer panelContainer;
	private DivContainer waitAnimation;
	private DivContainer deviceNotFoundArea;
	private DivContainer buttonsArea;

	private CGMenuBar menuBar;

	private CGComboBox<CardSigner> certificateSelector;

	private Button cancelButton;
	private Button addButton;

	private Runnable onStartReloading;
	private Runnable onEndReloading;
	/**
	 * Registered with the certificate list handler by the loading thread and removed in
	 * closeInternal; each update rebuilds the selector.
	 */
	private Listener<List<CardHandler>> certsListener = (handlers) -> {
		updateCardSigners(handlers);
	};

	/**
	 * Set only by the Add button; stays null when the panel is closed any other way.
	 */
	private Certificate selectedCertificate;

	public EncryptSmartcardPanel(DOMElement parent, View view) {

		CertsForEnryptHandler.getInstance();

		this.view = view;
		view.startBuffering();
		mainContainer = new DivContainer("crypt_CryptSmartCardPanel_mainContainer", parent, view);
		mainContainer.addClass("crypt_CryptSmartCardPanel_mainContainer");

		DivContainer dummy = new DivContainer("encrypt_CryptSmartCardPanel_dummy", mainContainer, view);
		dummy.addClass("dummy");

		panelContainer = new DivContainer("crypt_CryptSmartCardPanel_panelContainer", mainContainer, view);
		panelContainer.addClass("crypt_CryptSmartCardPanel_panelContainer");

		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setAppTitle(i18n.get("encrypt_smartcard_panel__title__menubar"))
				.setIsMaximizable(false)
				.setIsMinimizable(true)
				.setParent(panelContainer)
				.setOnExitClick((click) -> {
					menuBar.close();
					close();
				})
				.setView(view)
				.build();

		smartCardArea = new DivContainer("crypt_CryptSmartCardPanel_cryptSmartCardArea", panelContainer, view);
		smartCardArea.addClass("crypt_CryptSmartCardPanel_cryptSmartCardArea");

		DivContainer certificateLabel = new DivContainer("crypt_CryptSmartCardPanel_cryptSmartCardArea_certificateLabel", smartCardArea, view);
		certificateLabel.setInnerHTML(i18n.get("encrypt_smartcard_panel__choose_certificate__label"));
		
		deviceNotFoundArea = new DivContainer("crypt_CryptSmartCardPanel_DeviceNotFoundArea", smartCardArea, view);
		deviceNotFoundArea.addClass("crypt_CryptSmartCardPanel_DeviceNotFoundArea");
		// Shown from the start and hidden only once updateCardSigners finds at least one signer.
		deviceNotFoundArea.setVisible(true);
		Paragraph deviceNotFoundLabel = new Paragraph("crypt_CryptSmartCardPanel_DeviceNotFoundLabel", deviceNotFoundArea, view, () -> {
		return i18n.get("encrypt_smartcard_panel__device_not_found__label");
		});
		deviceNotFoundLabel.addClass("crypt_CryptSmartCardPanel_DeviceNotFoundLabel");
		
		DivContainer certificateArea = new DivContainer("scrypt_CryptSmartCardPanel_cryptSmartCardArea_certificateArea", smartCardArea, view);
		certificateSelector = new CGComboBox<CardSigner>("crypt_CryptSmartCardPanel_cryptSmartCardArea_certificateSelector", certificateArea, view, parent.getId());
		certificateSelector
				.addComboBoxClass("crypt_CryptSmartCardPanel_cryptSmartCardArea_certificateSelector");
		// The selector and the Add button stay disabled until updateCardSigners finds a signer, so
		// Add cannot act on an empty selector.
		certificateSelector.setDisabled(true);
		
		waitAnimation = new DivContainer("crypt_CryptSmartCardPanel_cryptSmartCardArea_waitAnimation", certificateArea, view);
		waitAnimation.addClass("crypt_CryptSmartCardPanel_cryptSmartCardArea_waitAnimation");
		waitAnimation.setVisible(false);
 
		buttonsArea = new DivContainer("crypt_CryptSmartCardPanel_cryptButtonsArea", smartCardArea, view);
		buttonsArea.addClass("crypt_CryptSmartCardPanel_cryptButtonsArea");

cancelButton = new Button("crypt_CryptSmartCardPanel_cryptButtonsArea_cancelButton", buttonsArea, view, () -> 
		i18n.get("encrypt_smartcard_panel__label__undoButton"));

cancelButton.addClass("cg-button-secondary");
cancelButton.addClass("crypt_navigation_button");
cancelButton.setStyle("right", "200px");
cancelButton.onClick((event) -> {
	close();
});

addButton = new Button("crypt_CryptSmartCardPanel_cryptButtonsArea_addButton", buttonsArea, view, () -> 
i18n.get("encrypt_smartcard_panel__label__addButton"));
addButton.addClass("cg-button");
addButton.addClass("crypt_navigation_button");
addButton.addClass("next_button");

addButton.onClick((event) -> {

// Add is enabled only after selectFirst has run on a non-empty list, so a selected value is
// expected here. The certificate is stored before close() so that getSelectedCertificate can read
// it afterwards.
selectedCertificate = certificateSelector.getSelectedValue().getValidatedCertificate().getCert();
close();
});
addButton.setDisable(true);

view.stopBuffering();
mainContainer.focus();

mainContainer.onKeyPress(closeOnEsc);

// Card loading runs off the constructing thread. The initial list is applied before the listeners
// are registered, and later changes arrive through those listeners.
Thread thread = new Thread(() -> {
	try {
		// If a reload is already in progress, the wait animation is shown before the first list is
		// applied.
		if (CardMonitor.isIsLoading()) {
			waitAnimation.setVisible(true);
		}
		updateCardSigners(CardCertificateListHandler.getInstance().getCardCerts());
		onStartReloading = () -> {waitAnimation.setVisible(true);};
		onEndReloading = () -> {waitAnimation.setVisible(false);};
		CardMonitor.addOnStartReloadingListener(onStartReloading);
		CardMonitor.addOnEndReloadingListener(onEndReloading);
		CardCertificateListHandler.getInstance().addListener(certsListener);
	} catch (Throwable e) {
		logger.error(e.getMessage(), e);
	} finally {
		// Hides the animation unless a reload is still running; in that case the end-of-reload
		// listener registered above hides it later.
		if (!CardMonitor.isIsLoading()) { waitAnimation.setVisible(false); }
	}
});
thread.start();
}

/**
 * The Certificate selected for encryption.
 * 
 * @return the certificate
 * @see SourcedCertificate
 */


public SourcedCertificate getSelectedCertificate() {
// Null here means Add was never pressed.
if (selectedCertificate == null) {
	return null;
}
try {
	// Wraps the selected certificate's encoded bytes as a SMARTCARD-sourced certificate. An
	// encoding failure is logged and returns null, the same result as no selection.
	return new SourcedCertificate(selectedCertificate.getInternalCert().getEncoded(), SourcedCertificate.CertificateSource.SMARTCARD);
} catch (CapiException | CertificateEncodingException e) {
	logger.error(e.getMessage(), e);
}
return null;
}

/**
 * Updates the list of smartcard certificates available on the client
 */
private synchronized void updateCardSigners(List<CardHandler> cards) {
// Synchronized because both the loading thread and the certificate-list listener call this method;
// signers from all cards are flattened into one list.
List<CardSigner> cardSigners = new ArrayList<CardSigner>();
for (CardHandler card : cards) {
	cardSigners.addAll(card.getCardSigners());
}
/*
 * Compliant first
 */
cardSigners.sort((t, u) -> {
	// Compliant signers sort before non-compliant ones. List.sort is stable, so card order is kept
	// within each group, e.g. [plain A, compliant B, plain C] becomes [B, A, C].
	if (t.getValidatedCertificate().getCert().isCompliant() == u.getValidatedCertificate().getCert().isCompliant()) {
		return 0;
	}
	if (t.getValidatedCertificate().getCert().isCompliant()) {
		return -1;
	}
	if (u.getValidatedCertificate().getCert().isCompliant()) {
		return 1;
	}
	return 0;
});
view.startBuffering();
// Options are cleared and re-added inside one buffered update, so each refresh replaces the whole
// list.
certificateSelector.removeAllOptions();
int counter = 0;
for (CardSigner cardSigner : cardSigners) {
	// Each option id combines the running index with the signer.
	String encodedCertId = GUIUtils.generateIdFromKeyHandler(Integer.toString(counter), cardSigner);
	certificateSelector.addOption(cardSigner, cardSigner.getValidatedCertificate().getCertName(), encodedCertId);
	counter++;
}
// An empty list shows the not-found message and disables both controls; otherwise the first option
// is preselected so Add has a value.
if (cardSigners.isEmpty()) {
	deviceNotFoundArea.setVisible(true);
	addButton.setDisable(true);
	certificateSelector.setDisabled(true);
} else {
	deviceNotFoundArea.setVisible(false);
	addButton.setDisable(false);
	certificateSelector.setDisabled(false);
	certificateSelector.selectFirst();
}
view.stopBuffering();
}

@Override
protected void closeInternal() {
	// Unsubscribes the three listeners added by the loading thread; the DOM stays until remove()
	// is called.
	CardCertificateListHandler.getInstance().removeListener(certsListener);
	CardMonitor.removeOnStartReloadingListener(onStartReloading);
	CardMonitor.removeOnEndReloadingListener(onEndReloading);
}

public void remove() {
mainContainer.remove();
}

}
