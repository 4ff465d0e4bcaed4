package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.events.FixedEvent;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Settings window built inside a container: a title bar, one category button per section, the
 * section contents, a notice for changes that apply later, and Cancel / Confirm.
 * The verification, proxy, remote-signature server and TSA values are written on confirm. The
 * other sections write ClientProperties as soon as a control changes, so closing without confirm
 * puts their previous values back. Confirm saves the user settings to file.
 */
public class SettingsController extends ClosablePanel {
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * Properties the sections set while the window is open, outside writeProperties.
     */
    private static final Property[] IMMEDIATE_PROPERTIES = {
            UserProperties.LANGUAGE, UserProperties.OPEN_FOLDER_BEHAVIOR, UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER,
            UserProperties.TIME_ZONE, UserProperties.SHOW_CIFRA, UserProperties.SHOW_DECIFRA, UserProperties.SHOW_MARCA,
            UserProperties.GRAPHICSIGNATURE_IMAGE, UserProperties.GRAPHICSIGNATURE_DATE, UserProperties.GRAPHICSIGNATURE_MOTIVO,
            UserProperties.GRAPHICSIGNATURE_LOCALITA, UserProperties.GRAPHICSIGNATURE_PRESERVEPDFA,
            UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE,
            UserProperties.LOG_LEVEL, ServerProperties.REMOTE_SIGNATURE_USERLIST, ServerProperties.REMOTE_SIGNATURE_SELECTED_USER,
            ServerProperties.USE_DSD, ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED,
            ServerProperties.REMOTE_SIGNATURE_SERVER_1, ServerProperties.REMOTE_SIGNATURE_SERVER_2 };

    private final View view;
    private final Runnable onConfirm;
    private final Map<Property, String> initialValues = new LinkedHashMap<>();
    private final List<SettingsCategory> categories = new ArrayList<>();
    private final List<SettingsPanel> panels = new ArrayList<>();

    private final DivContainer mainContainer;
    private final DivContainer categoriesContainer;
    private final DivContainer contentsContainer;
    private final DivContainer notice;
    private final CGMenuBar menuBar;

    private final SettingsProxyPanel proxyPanel;
    private final SettingsCategory proxyCategory;

    private boolean confirmed = false;
    private boolean removed = false;

    /**
     * Builds the window as the last child of parent. onConfirm (may be null) runs after the
     * settings are saved and before the window closes.
     */
    public SettingsController(DivContainer parent, View view, Runnable onConfirm) {
        this.view = view;
        this.onConfirm = onConfirm;
        for (Property property : IMMEDIATE_PROPERTIES) {
            initialValues.put(property, ClientProperties.getInstance().get(property));
        }

        // Only the frame is buffered. The sections are built unbuffered, because their constructors
        // rely on check(true) running the change handlers before they fill in the stored values.
        view.startBuffering();
        mainContainer = new DivContainer("settings_mainContainer", parent, view);
        mainContainer.addClass("settings_mainContainer");

        DivContainer dummy = new DivContainer("settings_dummy", mainContainer, view);
        dummy.addClass("dummy");

        DivContainer window = new DivContainer("settings_window", mainContainer, view);
        window.addClass("settings_window");

        menuBar = CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(i18n.get("settings_title"))
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setParent(window)
                .setView(view).setOnExitClick(event -> close()).build();

        categoriesContainer = new DivContainer("settings_categories", window, view);
        categoriesContainer.addClass("settings_categories");
        contentsContainer = new DivContainer("settings_contents", window, view);
        contentsContainer.addClass("settings_contents");

        notice = new DivContainer("settings_notice", window, view);
        notice.addClass("settings_notice");
        notice.setInnerHTML(i18n.get("settings_notice_apply"));
        notice.setVisible(false);

        DivContainer buttons = new DivContainer("settings_buttons", window, view);
        buttons.addClass("settings_buttons");
        Button cancelButton = new Button("settings_cancel_button", buttons, view, () -> i18n.get("settings_cancel"));
        cancelButton.addClass("cg-button-secondary");
        cancelButton.addClass("settings_cancel_button");
        cancelButton.onClick(event -> close());
        Button confirmButton = new Button("settings_confirm_button", buttons, view, () -> i18n.get("settings_confirm"));
        confirmButton.addClass("cg-button");
        confirmButton.addClass("settings_confirm_button");
        confirmButton.onClick(event -> confirm());
        view.stopBuffering();

        SettingsGeneralPanel generalPanel = new SettingsGeneralPanel(addCategory("general", "settings_category_general", "settings_content_general"), view, notice);
        panels.add(generalPanel);
        panels.add(new SettingsFuncionalityPanel(addCategory("functionality", "settings_category_functionality", "settings_content_functionality"), view));
        panels.add(new SettingsGraphicSignaturePanel(addCategory("graphic_signature", "settings_category_graphic_signature", "settings_content_graphic_signature"), view));
        // The domain combo box of this section opens its list in the element with this id.
        panels.add(new SettingsRemoteSignaturePanel(addCategory("remote_signature", "settings_category_remote_signature", "settings_firma_remota_params_domain_multiple_body"), view));
        proxyPanel = new SettingsProxyPanel(addCategory("proxy", "settings_category_proxy", "settings_content_proxy"), view);
        proxyCategory = categories.get(categories.size() - 1);
        panels.add(proxyPanel);
        panels.add(new SettingsVerifyPanel(addCategory("verify", "settings_category_verify", "settings_content_verify"), view));
        panels.add(new TsaPanel(addCategory("tsa", "settings_category_tsa", "settings_content_tsa"), view));
        panels.add(new SettingsAdvancedPanel(addCategory("advanced", "settings_category_advanced", "settings_content_advanced"), view, notice));

        // From now on a time zone chosen by the user shows the notice.
        generalPanel.setChangedAutomatically(false);
        select(categories.get(0));

        // The container gets focus so that its key-press listener receives the Esc key.
        mainContainer.focus();
        mainContainer.onKeyPress(closeOnEsc);
    }

    /**
     * Adds a category button and its hidden content container, and returns the container the
     * section is built into.
     */
    private DivContainer addCategory(String name, String labelKey, String contentId) {
        Button button = new Button("settings_category_" + name, categoriesContainer, view, () -> i18n.get(labelKey));
        button.addClass("settings_category_button");
        DivContainer content = new DivContainer(contentId, contentsContainer, view);
        content.addClass("settings_category_content");
        content.setVisible(false);

        SettingsCategory category = new SettingsCategory(name, button, content);
        button.onClick(event -> select(category));
        categories.add(category);
        return content;
    }

    private void select(SettingsCategory selected) {
        for (SettingsCategory category : categories) {
            category.getContent().setVisible(category == selected);
            if (category == selected) {
                category.getButton().addClass("settings_category_selected");
            } else {
                category.getButton().removeClass("settings_category_selected");
            }
        }
    }

    /**
     * With a required proxy value missing nothing is written and the proxy section is shown with
     * its errors. Otherwise every section writes its values, the user settings are saved, the save
     * hooks and onConfirm run, and the window closes.
     */
    private void confirm() {
        if (!proxyPanel.checkNoMandatoryProxyParamsAreMissing()) {
            select(proxyCategory);
            return;
        }
        confirmed = true;
        for (SettingsPanel panel : panels) {
            panel.writeProperties();
        }
        try {
            ClientProperties.getInstance().save();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        try {
            FixedEvent.execSaveConfigurationEvent();
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        if (onConfirm != null) {
            onConfirm.run();
        }
        close();
    }

    /**
     * Puts back the values the sections changed while the window was open. The user value is
     * dropped first, so a value that came from the configuration file is not copied into the user
     * settings.
     */
    private void restoreInitialValues() {
        ClientProperties properties = ClientProperties.getInstance();
        for (Map.Entry<Property, String> entry : initialValues.entrySet()) {
            if (Objects.equals(properties.get(entry.getKey()), entry.getValue())) {
                continue;
            }
            properties.remove(entry.getKey(), ClientProperties.Priority.USER);
            if (entry.getValue() != null && !Objects.equals(properties.get(entry.getKey()), entry.getValue())) {
                properties.set(entry.getKey(), entry.getValue(), ClientProperties.Priority.USER);
            }
        }
    }

    /**
     * Runs on every close: confirm, Cancel, the title bar's exit and Esc.
     */
    @Override
    protected void closeInternal() {
        if (!confirmed) {
            restoreInitialValues();
        }
        for (SettingsPanel panel : panels) {
            panel.closePanel();
        }
        menuBar.close();
        remove();
    }

    /**
     * Removes the whole window. Safe to call again after close, which already removes it.
     */
    public void remove() {
        if (!removed) {
            removed = true;
            mainContainer.remove();
        }
    }

    /**
     * Time-stamp service used by the time-stamp form and by signatures with a time stamp. The four
     * values are written on confirm; an empty password means it is asked for at each use.
     */
    private static class TsaPanel extends SettingsPanel {

        private final TextInput serverInput;
        private final TextInput accountInput;
        private final PasswordInput passwordInput;
        private final TextInput policyInput;

        TsaPanel(DOMElement parent, View view) {
            super(parent, view);

            DivContainer tsaContainer = new DivContainer("settings_tsa_container", this.parent, view);
            DivContainer tsaHeader = new DivContainer("settings_tsa_header", tsaContainer, view);
            tsaHeader.setInnerHTML(i18n.get("settings_tsa_header"));
            tsaHeader.addClass("settings_box_header");

            serverInput = addTextInput(tsaContainer, "settings_tsa_server_address", "settings_tsa_server_address");
            accountInput = addTextInput(tsaContainer, "settings_tsa_account", "settings_tsa_account");

            DivContainer passwordContainer = new DivContainer("settings_tsa_password_container", tsaContainer, view);
            passwordContainer.addClass("settings_inputText_container");
            DivContainer passwordLabel = new DivContainer("settings_tsa_password_label", passwordContainer, view);
            passwordLabel.setInnerHTML(i18n.get("settings_tsa_password"));
            passwordLabel.addClass("settings_inputText_label");
            DivContainer passwordInputContainer = new DivContainer("settings_tsa_password_inputContainer", passwordContainer, view);
            passwordInputContainer.addClass("settings_passwordContainer");
            passwordInput = new PasswordInput("settings_tsa_password", passwordInputContainer, view);
            passwordInput.addClass("cg-textInput");
            passwordInput.addClass("settings_textBox_halfbox_long");
            SpanContainer hideIcon = new SpanContainer("settings_tsa_password_HideIcon", passwordInputContainer, view);
            hideIcon.addClass("settings_showHideIcon");
            hideIcon.addClass("cg-show-icon");
            hideIcon.addJavascriptEventListener("click", "function() {toggleShowHideIcon(\"settings_tsa_password_HideIcon\", \"settings_tsa_password\");}");

            policyInput = addTextInput(tsaContainer, "settings_tsa_policy", "settings_tsa_policy");

            ClientProperties properties = ClientProperties.getInstance();
            serverInput.setText(properties.get(ServerProperties.TSA_SERVER_ADDRESS, ""));
            accountInput.setText(properties.get(ServerProperties.TSA_ACCOUNT, ""));
            passwordInput.setText(properties.get(ServerProperties.TSA_PASSWORD, ""));
            policyInput.setText(properties.get(ServerProperties.TSA_POLICY, ""));
        }

        private TextInput addTextInput(DivContainer container, String id, String labelKey) {
            DivContainer inputContainer = new DivContainer(id + "_container", container, view);
            inputContainer.addClass("settings_inputText_container");
            DivContainer label = new DivContainer(id + "_label", inputContainer, view);
            label.setInnerHTML(i18n.get(labelKey));
            label.addClass("settings_inputText_label");
            TextInput input = new TextInput(id, inputContainer, view);
            input.addClass("cg-textInput");
            input.addClass("settings_textBox_halfbox_long");
            return input;
        }

        @Override
        protected void writeProperties() {
            ClientProperties properties = ClientProperties.getInstance();
            properties.set(ServerProperties.TSA_SERVER_ADDRESS, serverInput.getText().trim(), ClientProperties.Priority.USER);
            properties.set(ServerProperties.TSA_ACCOUNT, accountInput.getText().trim(), ClientProperties.Priority.USER);
            properties.set(ServerProperties.TSA_PASSWORD, passwordInput.getText(), ClientProperties.Priority.USER);
            properties.set(ServerProperties.TSA_POLICY, policyInput.getText().trim(), ClientProperties.Priority.USER);
        }
    }
}
