/*
 * Shows a signing-PIN prompt that starts hidden, with a masked input, a show/hide toggle, an error
 * line and Cancel/Sign buttons. The owner wires the actions through onSign and onCancel and shows
 * or hides the prompt with show and hide. Clicking Sign stores the input text in pin before
 * running the sign callback, which can then read it with getPin. Both callbacks must be registered
 * before the buttons can be clicked, because the handlers call them directly.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;

public class SignatureSigningPinPanel {

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/signature/i18n/i18n");
    
    private View view;
    
    private DivContainer signingPinAreaContainer;
    private PasswordInput pinInput;
    private DivContainer pinError;
    
    private Runnable signCallback;
    private Runnable cancelCallback;
    
    /**
     * Stays null until the first Sign click; after that it holds the text submitted on the most
     * recent click.
     */
    private String pin = null;

    public SignatureSigningPinPanel(DOMElement parent, View view) {
        this.view = view;
        
        signingPinAreaContainer = new DivContainer("sign_SignatureOperationPanel_signingPinAreaContainer", parent, view);
        signingPinAreaContainer.addClass("sign_SignatureOperationPanel_signingPinAreaContainer");
        // Starts hidden; only show makes the prompt appear.
        signingPinAreaContainer.setVisible(false);
        
        Paragraph label = new Paragraph("sign_SignatureOperationPanel_signingPinLabel", signingPinAreaContainer, view, () -> i18n.get("signature_signingPin_panel__insert_signing_pin"));
        label.addClass("sign_SignatureOperationPanel_signingPinArea_label");
        
        DivContainer pinArea = new DivContainer("sign_SignatureOperationPanel_signingPinArea_pinArea", signingPinAreaContainer, view);
        pinArea.addClass("sign_SignatureOperationPanel_signingPinArea_pinArea");
        
        Paragraph pinLabel = new Paragraph("sign_SignatureOperationPanel_signingPinArea_pinLabel", pinArea, view, () -> i18n.get("signature_signingPin_panel__signing_pin"));
        pinLabel.addClass("sign_SignatureOperationPanel_signingPinArea_label");
        
        pinInput = new PasswordInput("sign_SignatureOperationPanel_signingPinArea_pinInput", pinArea, view);
        pinInput.addClass("cg-textInput");
        pinInput.addClass("sign_SignatureOperationPanel_signingPinArea_pinInput");


        SpanContainer pinHideIcon = new SpanContainer("signingPinInput_HideIcon", pinArea, view);
        pinHideIcon.addClass("sign_showHideIcon");
        pinHideIcon.addClass("cg-show-icon");
        pinHideIcon.addJavascriptEventListener("click",
                "function() {sign_toggleShowHideIcon(\"signingPinInput_HideIcon\", \"sign_SignatureOperationPanel_signingPinArea_pinInput\");}");

        // The client-side keyup script receives the raw event rather than element ids, unlike the
        // toggle script above.
        pinInput.addJavascriptEventListener("keyup", "function(evt){signPinInputKeyUp(evt);}");
        
        pinInput.focus();
        
        pinError = new DivContainer("sign_SignatureOperationPanel_signingPinArea_pinError", pinArea, view);
        pinError.addClass("sign_SignatureOperationPanel_signingPinArea_pinError");
        // The error text is set now but kept hidden until setPinError is called.
        pinError.setVisible(false);
        pinError.setInnerHTML(i18n.get("signature_operation_panel__pin_error__label"));

        DivContainer navigation = new DivContainer("sign_SignatureOperationPanel_signingPinAreaNavigation", signingPinAreaContainer, view);
        navigation.addClass("sign_SignatureOperationPanel_signingPinAreaNavigation");
        
        Button cancelButton = new Button("sign_SignatureOperationPanel_signingPinArea_cancelButton", navigation, view, () -> i18n.get("signature_operation_panel__button__undo"));
        cancelButton.addClass("cg-button-secondary");
        cancelButton.addClass("sign_SignatureOperationPanel_signingPinArea_cancelButton");
        cancelButton.onClick(event -> {
            cancelCallback.run();
        });
        
        Button signButton = new Button("sign_SignatureOperationPanel_signingPinArea_signButton", navigation, view, () -> i18n.get("signature_operation_panel__button__sign"));
        signButton.addClass("cg-button");
        signButton.addClass("sign_SignatureOperationPanel_signingPinArea_signButton");
        // Starts disabled; nothing in this class enables it.
        signButton.setDisable(true);
        signButton.onClick(event -> {
            // The PIN is captured before the callback runs, so getPin inside the callback returns
            // the value that was just submitted.
            pin = pinInput.getText();
            signCallback.run();
        });
    }
    
    public void onSign(Runnable cb) {
        this.signCallback = cb;
    }
    
    public void onCancel(Runnable cb) {
        this.cancelCallback = cb;
    }
    
    /**
     * Marks the input with the error style and reveals the message. This class never removes
     * either of them.
     */
    public void setPinError() {
        pinInput.addClass("cg-textInput-Error");
        pinError.setVisible(true);
    }
    
    public void show() {
        signingPinAreaContainer.setVisible(true);
    }
    
    public void hide() {
        signingPinAreaContainer.setVisible(false);
    }
    
    public String getPin() {
        return pin;
    }
}
