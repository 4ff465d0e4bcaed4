/*
 * Builds the proxy login form and records what the user chooses. documentOnLoad creates the page
 * elements, pre-fills them from the constructor values and wires two buttons: Cancel clears the
 * result, while Next builds a PasswordAuthentication and may also save the credentials to
 * ClientProperties. Both buttons close the view. The caller reads the result through
 * getPasswordAuthentication once the view has closed.
 */
package zalmeno.crypto.gui.form.proxy;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import java.io.IOException;
import java.net.PasswordAuthentication;

public class ProxyAuthenticationFormController extends BaseController {
    private String proxyName;
    private String userName;
    private String password;
    private String connectionType;
    /**
     * Stays null until Next succeeds, and is reset to null by Cancel, so null means no credentials
     * were given.
     */
    private PasswordAuthentication authentication = null;
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    public ProxyAuthenticationFormController(String proxyName, String userName, String password, String connectionType) {
        // The page comes from the proxyAuthentication.html resource; documentOnLoad fills it once
        // that page has loaded.
        super("/zalmeno/crypto/gui/form/proxy/proxyAuthentication.html", null);
        this.proxyName = proxyName;
        this.userName = userName;
        this.password = password;
        this.connectionType = connectionType;
    }

    @Override
    protected void documentOnLoad() {
        DivContainer mainContainer = new DivContainer("proxyAuthentication_mainContainer", "proxyAuthentication_body", view);

        Paragraph title = new Paragraph("proxyAuthentication_title", mainContainer, view, () -> i18n.get("proxy_auth_insert_password"));

        // The proxy name is shown exactly as the constructor received it.
        Paragraph proxyNameLabel = new Paragraph("proxyAuthentication_proxyName_label", mainContainer, view, () -> this.proxyName);

        DivContainer dataContainer = new DivContainer("proxyAuthentication_dataContainer", mainContainer, view);

        Paragraph usernameLabel = new Paragraph("proxyAuthentication_userName_label", dataContainer, view, () -> i18n.get("proxy_auth_username"));

        TextInput userNameInput = new TextInput("proxyAuthentication_userName_input", dataContainer, view);
        userNameInput.addClass("cg-textInput");

        Paragraph passwordLabel = new Paragraph("proxyAuthentication_password_label", dataContainer, view, () -> i18n.get("proxy_auth_password"));

        PasswordInput passwordInput = new PasswordInput("proxyAuthentication_password_input", dataContainer, view);
        passwordInput.addClass("cg-textInput");

        final SpanContainer passwordInput_HideIcon = new SpanContainer("passwordInput_HideIcon", dataContainer, view);
        passwordInput_HideIcon.addClass("proxy_showHideIcon");
        passwordInput_HideIcon.addClass("cg-show-icon");
        // The click is handled in the page itself: toggleShowHideIcon receives the icon's id and
        // the password input's id.
        passwordInput_HideIcon.addJavascriptEventListener("click", "function() {toggleShowHideIcon(\"passwordInput_HideIcon\", \"proxyAuthentication_password_input\");}");

        // A null user name or password leaves its field empty instead of passing null to setText.
        if (userName != null) {
            userNameInput.setText(userName);
        } else {
            userNameInput.setText("");
        }

        if (password != null) {
            passwordInput.setText(password);
        } else {
            passwordInput.setText("");
        }

        DivContainer functionalityContainer = new DivContainer("proxyAuthentication_functionalityContainer", mainContainer, view);

        CGCheckBox saveCredsCb = new CGCheckBox("proxyAuthentication_saveCredentials_cb", functionalityContainer, view, i18n.get("proxy_save_credentials"));
        saveCredsCb.addClass("proxy_align_bottom_item");

        Button cancelButton = new Button("proxyAuthentication_cancel_button", functionalityContainer, view, () -> i18n.get("proxy_save_cancel"));
        cancelButton.addClass("cg-button-secondary");
        cancelButton.addClass("proxy_align_bottom_item");
        cancelButton.onClick(event -> {
            // Clearing here also drops any result set by an earlier Next on the same controller.
            this.authentication = null;
            view.close();
        });

        Button nextButton = new Button("proxyAuthentication_next_button", functionalityContainer, view, () -> i18n.get("proxy_save_next"));
        nextButton.addClass("cg-button");
        nextButton.addClass("proxy_align_bottom_item");
        nextButton.onClick(event -> {
            // The user name only has to be non-null and may be empty, while the password must be
            // non-empty; if the check fails, the click does nothing and the view stays open.
            if (userNameInput.getText() != null && passwordInput.getText() != null && !passwordInput.getText().isEmpty()) {
                if (saveCredsCb.isChecked()) {
                    ClientProperties clientProperties = ClientProperties.getInstance();
                    // The connection type chooses which key pair is written first. For example
                    // "ldaps" starts with "ldap" and writes the LDAP keys, while "http" or null
                    // writes the generic ones. When the network config reports the same proxy for
                    // both, both pairs get the same values.
                    if (connectionType != null && connectionType.startsWith("ldap")) {
                        clientProperties.set(NetworkProperties.PROXY_LDAP_USER, userNameInput.getText(), ClientProperties.Priority.USER);
                        clientProperties.set(NetworkProperties.PROXY_LDAP_PSW, passwordInput.getText(), ClientProperties.Priority.USER);
                        if (clientProperties.getNetworkConfig().isSameProxy()) {
                            clientProperties.set(NetworkProperties.PROXY_GENERIC_USER, userNameInput.getText(), ClientProperties.Priority.USER);
                            clientProperties.set(NetworkProperties.PROXY_GENERIC_PSW, passwordInput.getText(), ClientProperties.Priority.USER);
                        }
                    } else {
                        clientProperties.set(NetworkProperties.PROXY_GENERIC_USER, userNameInput.getText(), ClientProperties.Priority.USER);
                        clientProperties.set(NetworkProperties.PROXY_GENERIC_PSW, passwordInput.getText(), ClientProperties.Priority.USER);
                        if (clientProperties.getNetworkConfig().isSameProxy()) {
                            clientProperties.set(NetworkProperties.PROXY_LDAP_USER, userNameInput.getText(), ClientProperties.Priority.USER);
                            clientProperties.set(NetworkProperties.PROXY_LDAP_PSW, passwordInput.getText(), ClientProperties.Priority.USER);
                        }
                    }

                    try {
                        // A failed save is only logged; the credentials are still returned for
                        // this connection.
                        clientProperties.save();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // The password is copied into a char array taken from the field's current text.
                this.authentication = new PasswordAuthentication(userNameInput.getText(), passwordInput.getText().toCharArray());

                view.close();
            }
        });
    }

    /**
     * Takes effect only if called before Next is clicked, since the value is read inside the click
     * handler.
     */
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public PasswordAuthentication getPasswordAuthentication() {
        return this.authentication;
    }
}
