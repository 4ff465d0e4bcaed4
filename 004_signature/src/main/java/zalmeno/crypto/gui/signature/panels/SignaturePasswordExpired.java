/*
 * Builds the dialog shown when a remote-signing password has expired. It has fields for a new
 * password, its confirmation and a one-time code, buttons to request that code by call or SMS, and
 * close and submit buttons. The constructor lays out the whole DOM in one buffering pass. It then
 * calls configureAuthMethods, which builds the UserData from the username, password and client
 * properties and reveals only the OTP buttons listed by ASUtils.auth_methods. On submit, the
 * handler compares the two passwords and then passes userData, the new password and the OTP to
 * ASUtils.changePassword. Every outcome appears as an alert inside stepContainer, which
 * showStepContainer reveals and the alert listeners hide again.
 */
package zalmeno.crypto.gui.signature.panels;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.provider.remotesign.ACPException;
import it.arubapec.ca.provider.remotesign.ASUtils;
import it.arubapec.ca.utils.UserData;

public class SignaturePasswordExpired extends ClosablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/signature/i18n/i18n");

    /**
     * Kept so the click handlers, which run after construction, can build alerts and buffer their
     * DOM changes on the same view.
     */
    private View view;

    /**
     * Root of everything this dialog creates; closeInternal removes it, together with the menu
     * bar, to take the dialog down.
     */
    private final DivContainer mainContainer;
    private CGMenuBar menuBar;
    private DivContainer panel;
    /**
     * Host for every alert this class builds. It starts hidden and is shown just before an alert
     * is attached, then hidden by the alert's close listener.
     */
    private DivContainer stepContainer;

    private DivContainer newPasswordContainer;
    private DivContainer newPasswordLabel;
    private PasswordInput newPassword;

    private DivContainer newPasswordConfirmContainer;
    private DivContainer newPasswordConfirmLabel;
    private PasswordInput newPasswordConfirm;

    private DivContainer insertOtpContainer;
    private DivContainer insertOtpLabel;
    private TextInput insertOtp;

    private DivContainer requestOtpContainer;
    private DivContainer requestOtpLabel;
    private Button callButton;
    private Button smsButton;

    private Button cancelButton;
    private Button modifyPasswordButton;

    /**
     * The username and password are read only by configureAuthMethods, which copies them into
     * userData.
     */
    private String username;
    private String password;
    /**
     * Built once by configureAuthMethods during construction, so it is already set when any submit
     * click reaches ASUtils.changePassword.
     */
    private UserData userData;

    public SignaturePasswordExpired(DOMElement parent, View view, String username, String password) {
        this.view = view;
        this.username = username;
        this.password = password;
        // Batches all element creation until the matching stopBuffering at the end of the
        // constructor, so the dialog appears in one update rather than piece by piece.
        view.startBuffering();

        mainContainer = new DivContainer("sign_passwordExpired_mainContainer", parent, view);
        mainContainer.addClass("sign_passwordExpired_mainContainer");

        DivContainer dummyContainer = new DivContainer("sign_passwordExpired_dummy", mainContainer, view);
        dummyContainer.addClass("dummy");

        panel = new DivContainer("sign_passwordExpired", mainContainer, view);
        panel.addClass("sign_passwordExpired");

        stepContainer = new DivContainer("sign_passwordExpired_stepContainer", panel, view);
        stepContainer.addClass("sign_stepContainer");
        stepContainer.addClass("stepContainer");
        // Alerts are attached here, so it stays hidden until some handler has an alert to show.
        stepContainer.setVisible(false);

        // Exit in the title bar behaves like the cancel button: it tears the dialog down, then
        // runs the onClose callback from the base class if one was set.
        menuBar = CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(i18n.get("signature_form__changepassword__top_header"))
                .setParent(panel)
                .setView(view)
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setOnExitClick(o -> {
                    closeInternal();
                    if (onClose != null) {
                        onClose.run();
                    }
                })
                .build();

        DivContainer windowArea = new DivContainer("sign_passwordExpired_windowArea", panel, view);
        windowArea.addClass("sign_passwordExpired_windowArea");

        DivContainer textContainer = new DivContainer("sign_passwordExpired_textContainer", windowArea, view);
        textContainer.addClass("sign_passwordExpired_textContainer");

        Image image = new Image("sign_passwordExpired_infoBlue", textContainer, view);
        image.addClass("icon_infoBlue");
        image.setSource(ImageHandler.retrieveBase64Image("info.svg"));

        Paragraph info = new Paragraph("sign_passwordExpired_infoText", textContainer, view,
                () -> i18n.get("signature_form__changepassword__info_password_expired")
        );

        newPasswordContainer = new DivContainer("sign_passwordExpired_newPasswordContainer", windowArea, view);
        newPasswordContainer.addClass("sign_passwordExpired_container");

        newPasswordLabel = new DivContainer("sign_passwordExpired_newPasswordLabel", newPasswordContainer, view);
        newPasswordLabel.setInnerHTML(i18n.get("signature_form__changepassword__new_password"));
        newPasswordLabel.addClass("sign_passwordExpired_newPasswordLabel");

        newPassword = new PasswordInput("sign_passwordExpired_newPassword", newPasswordContainer, view);
        newPassword.addClass("cg-textInput");
        newPassword.addClass("sign_passwordExpired_textInput");

        SpanContainer passwordHideIcon = new SpanContainer("sign_passwordExpired_password_HideIcon", newPasswordContainer, view);
        passwordHideIcon.addClass("sign_showHideIcon");
        passwordHideIcon.addClass("cg-show-icon");
        // The toggle runs client-side and finds its elements by id, so these two string ids must
        // match the ids given to the icon and the input above.
        passwordHideIcon.addJavascriptEventListener("click",
                "function() {sign_toggleShowHideIcon(\"sign_passwordExpired_password_HideIcon\", \"sign_passwordExpired_newPassword\");}");
        // All three inputs attach the same client-side keyup call with the ids of both password
        // fields, the OTP field and the submit button. Renaming any of those elements means
        // editing all three script strings.
        newPassword.addJavascriptEventListener("keyup",
                "function(e){passwordExpiredInputKeyUp(\"sign_passwordExpired_newPassword\", \"sign_passwordExpired_newPasswordConfirm\", \"sign_passwordExpired_insertOTP\", \"sign_passwordExpired_modifyPassword\");}");

        newPasswordConfirmContainer = new DivContainer("sign_passwordExpired_newPasswordConfirmContainer", windowArea, view);
        newPasswordConfirmContainer.addClass("sign_passwordExpired_container");

        newPasswordConfirmLabel = new DivContainer("sign_passwordExpired_newPasswordConfirmLabel", newPasswordConfirmContainer, view);
        newPasswordConfirmLabel.setInnerHTML(i18n.get("signature_form__changepassword__confirm_password"));
        newPasswordConfirmLabel.addClass("signature_form__changepassword__confirm_password");

        newPasswordConfirm = new PasswordInput("sign_passwordExpired_newPasswordConfirm", newPasswordConfirmContainer, view);
        newPasswordConfirm.addClass("cg-textInput");
        newPasswordConfirm.addClass("sign_passwordExpired_textInput");

        SpanContainer passwordConfirmHideIcon = new SpanContainer("sign_passwordExpired_passwordConfirm_HideIcon", newPasswordConfirmContainer, view);
        passwordConfirmHideIcon.addClass("sign_showHideIcon");
        passwordConfirmHideIcon.addClass("cg-show-icon");
        passwordConfirmHideIcon.addJavascriptEventListener("click",
                "function() {sign_toggleShowHideIcon(\"sign_passwordExpired_passwordConfirm_HideIcon\", \"sign_passwordExpired_newPasswordConfirm\");}");
        newPasswordConfirm.addJavascriptEventListener("keyup",
                "function(e){passwordExpiredInputKeyUp(\"sign_passwordExpired_newPassword\", \"sign_passwordExpired_newPasswordConfirm\", \"sign_passwordExpired_insertOTP\", \"sign_passwordExpired_modifyPassword\");}");

        insertOtpContainer = new DivContainer("sign_passwordExpired_insertOTPContainer", windowArea, view);
        insertOtpContainer.addClass("sign_passwordExpired_container");

        insertOtpLabel = new DivContainer("sign_passwordExpired_insertOTPLabel", insertOtpContainer, view);
        insertOtpLabel.setInnerHTML(i18n.get("signature_form__changepassword__otp"));
        insertOtpLabel.addClass("sign_passwordExpired_insertOTPLabel");

        insertOtp = new TextInput("sign_passwordExpired_insertOTP", insertOtpContainer, view);
        insertOtp.addClass("cg-textInput");
        insertOtp.addClass("sign_passwordExpired_textInput");
        insertOtp.addJavascriptEventListener("keyup",
                "function(e){passwordExpiredInputKeyUp(\"sign_passwordExpired_newPassword\", \"sign_passwordExpired_newPasswordConfirm\", \"sign_passwordExpired_insertOTP\", \"sign_passwordExpired_modifyPassword\");}");

        requestOtpContainer = new DivContainer("sign_passwordExpired_requestOTPContainer", windowArea, view);
        requestOtpContainer.addClass("sign_passwordExpired_container");

        requestOtpLabel = new DivContainer("sign_passwordExpired_requestOTPLabel", requestOtpContainer, view);
        requestOtpLabel.setInnerHTML(i18n.get("signature_form__changepassword__label_otp"));
        requestOtpLabel.addClass("sign_passwordExpired_requestOTPLabel");

        callButton = new Button("sign_passwordExpired_arubaCALL", requestOtpContainer, view, () -> i18n.get("signature_operation_panel__aruba_call__button"));
        callButton.addClass("sign_passwordExpired_OTPButton");
        callButton.addClass("cg-button");
        // Both OTP request buttons start hidden; configureAuthMethods shows each one only if its
        // method name is in the server's list.
        callButton.setVisible(false);

        smsButton = new Button("sign_passwordExpired_arubaSMS", requestOtpContainer, view, () -> i18n.get("signature_operation_panel__aruba_sms__button"));
        smsButton.addClass("sign_passwordExpired_OTPButton");
        smsButton.addClass("cg-button");
        smsButton.setVisible(false);

        DivContainer bottomButtons = new DivContainer("sign_passwordExpired_bottomButtons", windowArea, view);
        bottomButtons.addClass("sign_passwordExpired_bottomButtons");

        cancelButton = new Button("sign_passwordExpired_cancelButton", bottomButtons, view, () -> i18n.get("signature_outcome_panel__close__button"));
        cancelButton.addClass("sign_passwordExpired_cancelButton");
        cancelButton.addClass("cg-button-secondary");
        cancelButton.onClick(event -> {
            closeInternal();
            if (onClose != null) {
                onClose.run();
            }
        });

        modifyPasswordButton = new Button("sign_passwordExpired_modifyPassword", bottomButtons, view, () -> i18n.get("signature_form__changepassword__send_button"));
        modifyPasswordButton.addClass("sign_passwordExpired_modifyPassword");
        modifyPasswordButton.addClass("cg-button");
        // Starts disabled. The Java code here only ever disables this button (here and in the
        // error listeners) and never enables it.
        modifyPasswordButton.setDisable(true);
        modifyPasswordButton.onClick(event -> {

            // The values are captured before any check, so the change request uses exactly what
            // was in the fields at the moment of the click.
            String newPwd = newPassword.getText();
            String otp = insertOtp.getText();
            boolean changed = false;

            // Exact, case-sensitive comparison: "Abc1" against "abc1" is rejected here, and no
            // request is sent to the server.
            if (!newPassword.getText().equals(newPasswordConfirm.getText())) {

                // Resets the form after a mismatch: it clears all three inputs and disables
                // submit, so the user must retype everything. It serves both as the alert's close
                // button and as its onClose.
                Listener alertListener = e -> {
                    newPassword.setText("");
                    newPasswordConfirm.setText("");
                    insertOtp.setText("");
                    modifyPasswordButton.setDisable(true);
                    hideStepContainer();
                };

                // The container is made visible before the alert is built, because the alert is
                // parented to it.
                showStepContainer();
                view.startBuffering();
                CGAlert.builder(view)
                        .setAlertId("alertPasswordNotMatching")
                        .setParent(stepContainer)
                        .setTitle(i18n.get("signature_form__error__att"))
                        .setType(CGAlert.AlertType.ERROR)
                        .setBodyText(i18n.get("signature_form__changepassword__check_password"))
                        .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertListener))
                        .setOnClose(alertListener)
                        .build();
                view.stopBuffering();
                // Returning here skips the change call and the success branch, leaving the panel
                // open for another attempt.
                return;
            }

            // changed becomes true only if changePassword returns normally. Only ACPException is
            // caught, so any other exception leaves this handler without showing an alert.
            try {
                ClientProperties clientProperties = ClientProperties.getInstance();
                ASUtils.changePassword(userData, clientProperties.getNetworkConfig(),
                        newPwd, otp);
                changed = true;

            } catch (ACPException ex) {

                logger.error("error in remoteChangePassword: " + ex.getMessage(), ex);

                // Same reset as in the mismatch case, so a failed request also leaves the fields
                // empty and submit disabled.
                Listener alertListener = e -> {
                    newPassword.setText("");
                    newPasswordConfirm.setText("");
                    insertOtp.setText("");
                    modifyPasswordButton.setDisable(true);
                    hideStepContainer();
                };

                // The title, type and close behaviour are shared by every failure; the switch
                // below picks only the alert id and the body text.
                CGAlert.CGAlertBuilder alertBuilder = CGAlert.builder(view)
                        .setParent(stepContainer)
                        .setTitle(i18n.get("signature_form__error__att"))
                        .setType(CGAlert.AlertType.ERROR)
                        .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertListener))
                        .setOnClose(alertListener);

                showStepContainer();

                // The error code picks the message. For example, "0009" gives id
                // alertPasswordInvalidUserstatus and the revoked or suspended certificate text.
                // Codes not listed fall into default and get the generic login-error text.
                switch (ex.getCode()) {
                    case "0002":
                        alertBuilder.setAlertId("alertPasswordInvalidCredentials").
                                setBodyText(i18n.get("signature_form__changepassword__user_invalid"));
                        break;
                    case "0009":
                        alertBuilder.setAlertId("alertPasswordInvalidUserstatus").
                                setBodyText(i18n.get("signature_form__changepassword_revocated_suspended_certificate"));
                        break;
                    case "FFFF":
                        alertBuilder.setAlertId("alertPasswordUnknown").
                                setBodyText(i18n.get("signature_form__changepassword_connection_problems"));
                        break;
                    default:
                        alertBuilder.setAlertId("alertPassDefault").
                                setBodyText(i18n.get("signature_form__changepassword_alert_as_login_error"));
                        break;
                }

                // The alert is built in its own buffering pass, after the branch has set the id
                // and body, so it appears complete.
                view.startBuffering();
                alertBuilder.build();
                view.stopBuffering();
            }

            // On success, closing the alert hides the container and tears the whole dialog down,
            // running onClose as cancel does. The fields are not cleared, because the panel is
            // removed anyway.
            if (changed) {
                Listener alertListener = e -> {
                    hideStepContainer();
                    closeInternal();
                    if (onClose != null) {
                        onClose.run();
                    }
                };

                showStepContainer();
                view.startBuffering();
                CGAlert.builder(view)
                        .setAlertId("alertPasswordInvalidCredentials")
                        .setParent(stepContainer)
                        .setTitle(i18n.get("signature_form__error__att"))
                        .setBodyText(i18n.get("signature_form__changepassword__success"))
                        .setType(CGAlert.AlertType.INFORMATION)
                        .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertListener))
                        .setOnClose(alertListener)
                        .build();
                view.stopBuffering();
            }

        });

        // Runs inside the constructor's buffering pass, so showing the OTP buttons lands in the
        // same update as the rest of the layout.
        configureAuthMethods();

        view.stopBuffering();
        // Focus goes to the root so that key presses reach the closeOnEsc handler inherited from
        // the base class and registered just below.
        mainContainer.focus();

        mainContainer.onKeyPress(closeOnEsc);
    }

    /**
     * Closes the menu bar and then removes the root element. It does not run onClose itself; each
     * caller here (exit, cancel, success alert) runs it afterwards.
     */
    protected void closeInternal() {
        menuBar.close();
        mainContainer.remove();
    }

    /**
     * Registers the handlers for the two OTP request buttons, builds userData from the constructor
     * arguments and client properties, and makes visible only the request buttons for the methods
     * the server offers.
     */
    private void configureAuthMethods() {

        // Unlike the form listeners, this one only hides the alert container and keeps the typed
        // fields, so the user can enter the code that just arrived.
        Listener alertListener = event -> {
            hideStepContainer();
        };

        callButton.onClick(event -> {
            // The result string decides the alert. Exactly "OK" gives an information alert. A
            // result ending in "KO-no sendable credential" gives a specific error. Any other
            // string gives a generic call error. The exact match is checked before the suffix
            // test.
            String result = RemoteSignatureHandler.sendCredentials(RemoteSignatureHandler.CredentialType.CALL);

            CGAlert.CGAlertBuilder alertBuilder = CGAlert.builder(view)
                    .setParent(stepContainer)
                    .setTitle(i18n.get("signature_form__error__att"))
                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertListener))
                    .setOnClose(alertListener);

            showStepContainer();

            // Buffering starts only after the container is shown, and it covers both the branch
            // that configures the builder and the build call.
            view.startBuffering();
            if (result.equals("OK")) {
                alertBuilder.setAlertId("alertOKCall").
                        setBodyText(i18n.get("signature_form__changepassword__arubacall_ok")).
                        setType(CGAlert.AlertType.INFORMATION);
            } else if (result.endsWith("KO-no sendable credential")) {
                alertBuilder.setAlertId("alertKONoSendCall").
                        setBodyText(i18n.get("signature_form__step2__arubacall_kono")).
                        setType(CGAlert.AlertType.ERROR);
            } else {
                alertBuilder.setAlertId("alertKOCall").
                        setBodyText(i18n.get("signature_form__changepassword__arubacall_ko")).
                        setType(CGAlert.AlertType.ERROR);
            }
            alertBuilder.build();
            view.stopBuffering();
        });

        smsButton.onClick(event -> {
            // Same flow as the call button, with SMS message keys. It reuses the same alert ids as
            // the call flow.
            String result = RemoteSignatureHandler.sendCredentials(RemoteSignatureHandler.CredentialType.SMS);

            CGAlert.CGAlertBuilder alertBuilder = CGAlert.builder(view)
                    .setParent(stepContainer)
                    .setTitle(i18n.get("signature_form__error__att"))
                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, alertListener))
                    .setOnClose(alertListener);

            showStepContainer();

            view.startBuffering();
            if (result.equals("OK")) {
                alertBuilder.setAlertId("alertOKCall").
                        setBodyText(i18n.get("signature_form__changepassword__sms_ok")).
                        setType(CGAlert.AlertType.INFORMATION);
            } else if (result.endsWith("KO-no sendable credential")) {
                alertBuilder.setAlertId("alertKONoSendCall").
                        setBodyText(i18n.get("signature_form__changepassword__sms_kono")).
                        setType(CGAlert.AlertType.ERROR);
            } else {
                alertBuilder.setAlertId("alertKOCall").
                        setBodyText(i18n.get("signature_form__changepassword__sms_ko")).
                        setType(CGAlert.AlertType.ERROR);
            }
            alertBuilder.build();
            view.stopBuffering();
        });

        ClientProperties clientProperties = ClientProperties.getInstance();

        userData = new UserData();
        // If the property is absent, the domain falls back to "firma". Both server URLs fall back
        // to an empty string.
        userData.setDomain(clientProperties.get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"));
        userData.setUsername(username);
        userData.setPassword(password);

        userData.setServerUrl1(clientProperties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ""));
        userData.setServerUrl2(clientProperties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ""));
        // Only the OTP delivery methods offered by the server get a visible button
        String[] authMethods = ASUtils.auth_methods(userData, clientProperties.getNetworkConfig(), null);
        // A null or empty list leaves both request buttons hidden. Names other than the two
        // matched below are ignored; for example, ["SMS"] shows only the SMS button.
        if (authMethods != null && authMethods.length > 0) {
            for (String method : authMethods) {
                if (method.equals("ARUBACALL")) {
                    callButton.setVisible(true);
                }
                if (method.equals("SMS")) {
                    smsButton.setVisible(true);
                }
            }
        }
    }

    /**
     * Used before every alert is built, since alerts render inside this container.
     */
    private void showStepContainer() {
        stepContainer.setVisible(true);
    }

    private void hideStepContainer() { stepContainer.setVisible(false); }
}
