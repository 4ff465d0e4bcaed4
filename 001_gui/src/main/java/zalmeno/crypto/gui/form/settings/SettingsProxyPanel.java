/*
 * Builds and drives a settings panel for two proxy setups, one general and one for LDAP, each with
 * a mode choice, a proxy type choice and host, port, username and password inputs. The constructor
 * creates the page elements, registers change handlers and then loads stored values from
 * ClientProperties, in an order that keeps the handlers from blanking the loaded text. Handlers
 * record mode and type choices in a shared SettingsProxyBean, and writeProperties adds the input
 * texts to that bean and passes it on for saving. Page-side scripts wired to keyup and click
 * events find elements by id, so an id and the script strings that use it must change together.
 * Validation and reset reuse the same fields and error labels.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on SettingsPanel for the parent element the panel is built under and for
 * writeValuesOnSettings, which receives the filled bean on save.
 */
public class SettingsProxyPanel extends SettingsPanel {
    /**
     * One message lookup shared by every instance; every visible label and error text is fetched
     * from it by key, none is written as literal text.
     */
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * One bean per panel, filled piecemeal: mode and type setters run inside radio and checkbox
     * handlers as choices change, while host, port and credential texts are copied in only by
     * writeProperties.
     */
    private SettingsProxyBean proxyBean;

    //Proxy Generic
    private DivContainer genericContainer;
    private DivContainer genericHeader;
    /**
     * Mode radios of the general proxy; each is given the same group name as its last constructor
     * argument, which ties the three into one group.
     */
    private CGRadioButton genericNoProxyRadio;
    private CGRadioButton genericManualRadio;
    private CGRadioButton genericSystemRadio;

    //Proxy LDAP
    private DivContainer ldapContainer;
    private DivContainer ldapHeader;
    /**
     * LDAP mode radios: no proxy, its own manual settings, or "generic", where LDAP takes over the
     * general proxy values.
     */
    private CGRadioButton ldapNoProxyRadio;
    private CGRadioButton ldapManualRadio;
    private CGRadioButton ldapGenericRadio;

    //Proxy Generic Manual
    private DivContainer genericTypeContainer;
    private DivContainer genericTypeHeader;
    /**
     * Type radios of the manual general proxy; only this group offers NTLM, the LDAP type group
     * has HTTP, SOCKS4 and SOCKS5.
     */
    private CGRadioButton genericHttpRadio;
    private CGRadioButton genericSocks4Radio;
    private CGRadioButton genericSocks5Radio;
    private CGRadioButton genericNtlmRadio;

    private DivContainer genericHostContainer;
    private DivContainer genericHostLabel;
    private TextInput genericHostInput;
    /**
     * Required-field message, hidden until validation finds the host input empty.
     */
    private DivContainer genericHostError;

    private DivContainer genericPortContainer;
    private DivContainer genericPortLabel;
    private TextInput genericPortInput;
    private DivContainer genericPortError;

    private DivContainer genericCredentialsHeader;
    private DivContainer genericUsernameContainer;
    private DivContainer genericUsernameLabel;
    private TextInput genericUsernameInput;
    private DivContainer genericPasswordContainer;
    private DivContainer genericPasswordLabel;
    private PasswordInput genericPasswordInput;

    /**
     * Visible only while system mode is selected; its state chooses between the "ntlm" and
     * "automatic" generic modes.
     */
    private CGCheckBox ntlmCheckBox;


    //Proxy LDAP Manual
    private DivContainer ldapTypeContainer;
    private DivContainer ldapTypeHeader;
    private DivContainer ldapHostLabel;
    private CGRadioButton ldapHttpRadio;
    private CGRadioButton ldapSocks4Radio;
    private CGRadioButton ldapSocks5Radio;

    private DivContainer ldapHostContainer;
    private TextInput ldapHostInput;
    private DivContainer ldapHostError;

    private DivContainer ldapPortContainer;
    private DivContainer ldapPortLabel;
    private TextInput ldapPortInput;
    private DivContainer ldapPortError;

    private DivContainer ldapCredentialsHeader;
    private DivContainer ldapUsernameContainer;
    private DivContainer ldapUsernameLabel;
    private TextInput ldapUsernameInput;
    private DivContainer ldapPasswordContainer;
    private DivContainer ldapPasswordLabel;
    private PasswordInput ldapPasswordInput;

    /**
     * Wrappers that hold an input; the password wrapper also holds the show/hide icon, and both
     * carry the same styling class.
     */
    private DivContainer genericPasswordInputContainer;
    private DivContainer genericUsernameInputContainer;


    /**
     * Lists used by resetProxySettings to blank inputs: every host, port and username input of
     * both groups goes into the first (six in all), and the two password inputs into the second.
     */
    private List<TextInput> textInputs = new ArrayList<TextInput>();
    private List<PasswordInput> passwordInputs = new ArrayList<PasswordInput>();

    /**
     * Order matters here: all elements exist before any handler is registered, the general mode
     * handlers are registered before the stored mode is applied, and stored field texts are loaded
     * only after the radios are set, because the mode handlers blank those fields.
     */
    public SettingsProxyPanel(DOMElement parent, View view) {
        super(parent, view);

        // Created before any handler so every lambda below writes to the same bean.
        proxyBean = new SettingsProxyBean();


        //GENERIC RADIO GROUP
        this.genericContainer = new DivContainer("settings_proxy_generic_container", this.parent, view);
        {
            // The braced blocks only mirror the nesting of the page elements; each element
            // attaches to the container passed as its second constructor argument.
            this.genericHeader = new DivContainer("settings_proxy_generic_header", this.genericContainer, view);
            this.genericHeader.setInnerHTML(i18n.get("settings_proxy_generic"));
            this.genericHeader.addClass("settings_box_header");

            this.genericNoProxyRadio = new CGRadioButton("settings_proxy_generic_radio_button_no_proxy", this.genericContainer, view, i18n.get("settings_proxy_no_proxy"), "settings_proxy_generic_radio_button");
            this.genericNoProxyRadio.addClass("settings_radio_buttons");

            this.genericManualRadio = new CGRadioButton("settings_proxy_generic_radio_button_manual_config", this.genericContainer, view, i18n.get("settings_proxy_manual"), "settings_proxy_generic_radio_button");
            this.genericManualRadio.addClass("settings_radio_buttons");

            this.genericSystemRadio = new CGRadioButton("settings_proxy_generic_radio_button_system_config", this.genericContainer, view, i18n.get("settings_proxy_system"), "settings_proxy_generic_radio_button");
            this.genericSystemRadio.addClass("settings_radio_buttons");

            // Holds the type radios and all four manual inputs, so one visibility call shows or
            // hides the whole manual section; the stored-mode switch later decides its first
            // state.
            this.genericTypeContainer = new DivContainer("settings_proxy_type_container", genericContainer, view);
            {
                this.genericTypeContainer.addClass("settings_left_proxy_options");

                this.genericTypeHeader = new DivContainer("settings_proxy_type_header", this.genericTypeContainer, view);
                this.genericTypeHeader.setInnerHTML(i18n.get("settings_proxy_type"));
                this.genericTypeHeader.addClass("settings_box_header");

                this.genericHttpRadio = new CGRadioButton("settings_proxy_type_radio_button_http", this.genericTypeContainer, view, i18n.get("settings_proxy_http"), "settings_proxy_type_radio_button");
                this.genericHttpRadio.addClass("settings_radio_buttons");

                this.genericSocks4Radio = new CGRadioButton("settings_proxy_type_radio_button_socks4", this.genericTypeContainer, view, i18n.get("settings_proxy_socks4"), "settings_proxy_type_radio_button");
                this.genericSocks4Radio.addClass("settings_radio_buttons");

                this.genericSocks5Radio = new CGRadioButton("settings_proxy_type_radio_button_socks5", this.genericTypeContainer, view, i18n.get("settings_proxy_socks5"), "settings_proxy_type_radio_button");
                this.genericSocks5Radio.addClass("settings_radio_buttons");

                this.genericNtlmRadio = new CGRadioButton("settings_proxy_type_radio_button_ntlm", this.genericTypeContainer, view, i18n.get("settings_proxy_ntlm"), "settings_proxy_type_radio_button");
                this.genericNtlmRadio.addClass("settings_radio_buttons");

                // Host row: label, input and an error label that stays hidden until validation
                // reveals it.
                this.genericHostContainer = new DivContainer("settings_proxy_host_container", this.genericTypeContainer, view);
                {
                    this.genericHostContainer.addClass("settings_inputText_container");
                    this.genericHostLabel = new DivContainer("settings_proxy_host_label", this.genericHostContainer, view);
                    this.genericHostLabel.setInnerHTML(i18n.get("settings_proxy_host"));
                    this.genericHostLabel.addClass("settings_inputText_label");
                    this.genericHostInput = new TextInput("settings_proxy_host", this.genericHostContainer, view);
                    this.genericHostError = new DivContainer("settings_proxy_host_errorlabel", this.genericHostContainer, view);
                    this.genericHostError.addClass("settings_inputText_errorlabel");
                    this.genericHostError.setInnerHTML(i18n.get("settings_proxy_error_required"));
                    this.genericHostError.setVisible(false);
                    // The script string names elements by id: refreshProxyInput gets this input
                    // and its error label, and copyProxyValue gets the LDAP generic radio, this
                    // input and the matching LDAP host input.
                    this.genericHostInput.addJavascriptEventListener("keyup", "function(){ refreshProxyInput(\"settings_proxy_host\", \"settings_proxy_host_errorlabel\"); copyProxyValue(\"settings_proxy_ldap_radio_button_generic_config\", \"settings_proxy_host\", \"settings_proxy_ldap_host\");}");
                    this.textInputs.add(this.genericHostInput);
                    this.genericHostInput.addClass("cg-textInput");
                    this.genericHostInput.addClass("settings_textBox_halfbox_long");
                }

                this.genericPortContainer = new DivContainer("settings_proxy_port_container", this.genericTypeContainer, view);
                {
                    this.genericPortContainer.addClass("settings_inputText_container");
                    this.genericPortLabel = new DivContainer("settings_proxy_port_label", this.genericPortContainer, view);
                    this.genericPortLabel.setInnerHTML(i18n.get("settings_proxy_port"));
                    this.genericPortLabel.addClass("settings_inputText_label");
                    this.genericPortInput = new TextInput("settings_proxy_port", this.genericPortContainer, view);
                    this.textInputs.add(this.genericPortInput);
                    this.genericPortInput.addClass("cg-textInput");
                    this.genericPortInput.addClass("settings_textBox_halfbox_long");
                    this.genericPortError = new DivContainer("settings_proxy_port_errorlabel", this.genericPortContainer, view);
                    this.genericPortError.addClass("settings_inputText_errorlabel");
                    this.genericPortError.setInnerHTML(i18n.get("settings_proxy_error_required"));
                    this.genericPortError.setVisible(false);
                    // Same wiring as the host row, pointed at the port input, its error label and
                    // the LDAP port input.
                    this.genericPortInput.addJavascriptEventListener("keyup", "function(){ refreshProxyInput(\"settings_proxy_port\", \"settings_proxy_port_errorlabel\"); copyProxyValue(\"settings_proxy_ldap_radio_button_generic_config\", \"settings_proxy_port\", \"settings_proxy_ldap_port\");}");
                }

                this.genericUsernameContainer = new DivContainer("settings_proxy_username_container", this.genericTypeContainer, view);
                {
                    this.genericUsernameContainer.addClass("settings_inputText_container");
                    // The credentials heading sits inside the username row, so hiding that row for
                    // the NTLM type hides the heading as well.
                    this.genericCredentialsHeader = new DivContainer("settings_proxy_usercredentials_header", this.genericUsernameContainer, view);
                    this.genericCredentialsHeader.setInnerHTML(i18n.get("settings_proxy_credentials"));
                    this.genericCredentialsHeader.addClass("settings_box_inner_header");
                    this.genericUsernameLabel = new DivContainer("settings_proxy_username_label", this.genericUsernameContainer, view);
                    this.genericUsernameInputContainer = new DivContainer("settings_proxy_username_container_inputContainer", this.genericUsernameContainer, view);
                    genericUsernameInputContainer.addClass("settings_passwordContainer");
                    this.genericUsernameLabel.setInnerHTML(i18n.get("settings_proxy_username"));
                    this.genericUsernameLabel.addClass("settings_inputText_label");
                    this.genericUsernameInput = new TextInput("settings_proxy_username", this.genericUsernameInputContainer, view);
                    this.textInputs.add(this.genericUsernameInput);
                    this.genericUsernameInput.addClass("cg-textInput");
                    this.genericUsernameInput.addClass("settings_textBox_halfbox_long");
                    // Only the copy call is wired here; username and password are not validated
                    // and have no error label to refresh.
                    this.genericUsernameInput.addJavascriptEventListener("keyup", "function(){ copyProxyValue(\"settings_proxy_ldap_radio_button_generic_config\", \"settings_proxy_username\", \"settings_proxy_ldap_username\"); }");
                }

                this.genericPasswordContainer = new DivContainer("settings_proxy_password_container", this.genericTypeContainer, view);
                {
                    this.genericPasswordContainer.addClass("settings_inputText_container");
                    this.genericPasswordContainer.addClass("settings_proxy_password_container");
                    this.genericPasswordLabel = new DivContainer("settings_proxy_password_label", this.genericPasswordContainer, view);
                    this.genericPasswordInputContainer = new DivContainer("settings_proxy_password_container_inputContainer", this.genericPasswordContainer, view);
                    genericPasswordInputContainer.addClass("settings_passwordContainer");
                    this.genericPasswordLabel.setInnerHTML(i18n.get("settings_proxy_password"));
                    this.genericPasswordLabel.addClass("settings_inputText_label");
                    this.genericPasswordInput = new PasswordInput("settings_proxy_password", this.genericPasswordInputContainer, view);
                    this.passwordInputs.add(this.genericPasswordInput);
                    this.genericPasswordInput.addClass("cg-textInput");
                    this.genericPasswordInput.addClass("settings_textBox_halfbox_long");
                    this.genericPasswordInput.addJavascriptEventListener("keyup", "function(){ copyProxyValue(\"settings_proxy_ldap_radio_button_generic_config\", \"settings_proxy_password\", \"settings_proxy_ldap_password\"); }");

                    // The icon sits beside the password input inside its wrapper; its click script
                    // receives the icon id and the input id.
                    SpanContainer genericHideIcon = new SpanContainer("settings_proxy_password_HideIcon", this.genericPasswordInputContainer, view);
                    genericHideIcon.addClass("settings_showHideIcon");
                    genericHideIcon.addClass("cg-show-icon");
                    genericHideIcon.addJavascriptEventListener("click", "function() {toggleShowHideIcon(\"settings_proxy_password_HideIcon\", \"settings_proxy_password\");}");
                }
            }
            // Created in the general container but outside the type container, so hiding the
            // manual section does not hide it; its visibility is set separately.
            this.ntlmCheckBox = new CGCheckBox("settings_proxy_ntlm", this.genericContainer, view, i18n.get("settings_proxy_enable_ntlm"));
            this.ntlmCheckBox.addCbLabelClass("settings_proxy_ntlm");
            // Checking sets the type to "ntlm". In system mode the box also sets the mode, and
            // unchecking it puts back the "direct" type of system mode without NTLM.
            this.ntlmCheckBox.onChange(() -> {
                if (this.ntlmCheckBox.isChecked()) {
                    proxyBean.setProxyGenericType("ntlm");
                }
                // Example: in system mode, ticking gives type "ntlm" and mode "ntlm", and
                // unticking gives mode "automatic" and type "direct"; outside system mode, ticking
                // only sets the type and unticking changes nothing.
                if (this.genericSystemRadio.isChecked()) {
                    proxyBean.setProxyGenericMode(this.ntlmCheckBox.isChecked() ? "ntlm" : "automatic");
                    if (!this.ntlmCheckBox.isChecked()) {
                        proxyBean.setProxyGenericType("direct");
                    }
                }
            });
            // Starts hidden; only the system mode handler and the "ntlm"/"automatic" branch of the
            // stored-mode switch make it visible.
            this.ntlmCheckBox.setVisible(false);
        }

        //LDAP PROXY GROUP
        this.ldapContainer = new DivContainer("settings_proxy_ldap_container", this.parent, view);
        {
            // The LDAP group mirrors the general one, with its own header and three mode radios
            // under a separate group name.
            this.ldapHeader = new DivContainer("settings_proxy_ldap_header", this.ldapContainer, view);
            this.ldapHeader.setInnerHTML(i18n.get("settings_proxy_ldap"));
            this.ldapHeader.addClass("settings_box_header");
            this.ldapNoProxyRadio = new CGRadioButton("settings_proxy_ldap_radio_button_no_proxy", this.ldapContainer, view, i18n.get("settings_proxy_no_proxy"), "settings_proxy_ldap_radio_button");
            this.ldapNoProxyRadio.addClass("settings_radio_buttons");
            this.ldapManualRadio = new CGRadioButton("settings_proxy_ldap_radio_button_manual_config", this.ldapContainer, view, i18n.get("settings_proxy_manual"), "settings_proxy_ldap_radio_button");
            this.ldapManualRadio.addClass("settings_radio_buttons");
            this.ldapGenericRadio = new CGRadioButton("settings_proxy_ldap_radio_button_generic_config", this.ldapContainer, view, i18n.get("settings_proxy_general"), "settings_proxy_ldap_radio_button");
            this.ldapGenericRadio.addClass("settings_radio_buttons");
            // Holds the LDAP type radios and inputs; in generic mode it stays hidden while its
            // inputs still carry values copied from the general side.
            this.ldapTypeContainer = new DivContainer("settings_proxy_ldap_type_container", this.ldapContainer, view);
            {
                this.ldapTypeContainer.addClass("settings_right_ldap_options");
                // Starts hidden, unlike the general type section, which stays visible until the
                // stored mode is applied.
                this.ldapTypeContainer.setVisible(false);
                this.ldapTypeHeader = new DivContainer("settings_proxy_ldap_type_header", this.ldapTypeContainer, view);
                this.ldapTypeHeader.setInnerHTML(i18n.get("settings_proxy_type"));
                this.ldapTypeHeader.addClass("settings_box_header");

                this.ldapHttpRadio = new CGRadioButton("settings_proxy_ldap_type_radio_button_http", this.ldapTypeContainer, view, i18n.get("settings_proxy_http"), "settings_proxy_ldap_type_radio_button");
                this.ldapHttpRadio.addClass("settings_radio_buttons");

                this.ldapSocks4Radio = new CGRadioButton("settings_proxy_ldap_type_radio_button_socks4", this.ldapTypeContainer, view, i18n.get("settings_proxy_socks4"), "settings_proxy_ldap_type_radio_button");
                this.ldapSocks4Radio.addClass("settings_radio_buttons");

                this.ldapSocks5Radio = new CGRadioButton("settings_proxy_ldap_type_radio_button_socks5", this.ldapTypeContainer, view, i18n.get("settings_proxy_socks5"), "settings_proxy_ldap_type_radio_button");
                this.ldapSocks5Radio.addClass("settings_radio_buttons");

                this.ldapHostContainer = new DivContainer("settings_proxy_ldap_host_container", this.ldapTypeContainer, view);
                {
                    this.ldapHostContainer.addClass("settings_inputText_container");

                    this.ldapHostLabel = new DivContainer("settings_proxy_ldap_host_label", this.ldapHostContainer, view);
                    this.ldapHostLabel.setInnerHTML(i18n.get("settings_proxy_host"));
                    this.ldapHostLabel.addClass("settings_inputText_label");
                    // Validation reads these LDAP inputs whenever LDAP is not set to no proxy, and
                    // writeProperties always reads them, so in generic mode they must hold the
                    // copied general values.
                    this.ldapHostInput = new TextInput("settings_proxy_ldap_host", this.ldapHostContainer, view);
                    this.textInputs.add(this.ldapHostInput);
                    this.ldapHostInput.addClass("cg-textInput");
                    this.ldapHostInput.addClass("settings_textBox_halfbox_long");
                    this.ldapHostError = new DivContainer("settings_proxy_ldap_host_errorlabel", this.ldapHostContainer, view);
                    this.ldapHostError.addClass("settings_inputText_errorlabel");
                    this.ldapHostError.setInnerHTML(i18n.get("settings_proxy_error_required"));
                    this.ldapHostError.setVisible(false);
                    // LDAP keystrokes only refresh their own error label; nothing flows back to
                    // the general inputs.
                    this.ldapHostInput.addJavascriptEventListener("keyup", "function(){ refreshProxyInput(\"settings_proxy_ldap_host\", \"settings_proxy_ldap_host_errorlabel\"); }");
                }

                this.ldapPortContainer = new DivContainer("settings_proxy_ldap_port_container", this.ldapTypeContainer, view);
                {
                    this.ldapPortContainer.addClass("settings_inputText_container");

                    this.ldapPortLabel = new DivContainer("settings_proxy_ldap_port_label", this.ldapPortContainer, view);
                    this.ldapPortLabel.setInnerHTML(i18n.get("settings_proxy_port"));
                    this.ldapPortLabel.addClass("settings_inputText_label");
                    this.ldapPortInput = new TextInput("settings_proxy_ldap_port", this.ldapPortContainer, view);
                    this.ldapPortError = new DivContainer("settings_proxy_ldap_port_errorlabel", this.ldapPortContainer, view);
                    this.ldapPortError.addClass("settings_inputText_errorlabel");
                    this.ldapPortError.setInnerHTML(i18n.get("settings_proxy_error_required"));
                    this.ldapPortError.setVisible(false);
                    this.ldapPortInput.addJavascriptEventListener("keyup", "function(){ refreshProxyInput(\"settings_proxy_ldap_port\", \"settings_proxy_ldap_port_errorlabel\"); }");
                    this.textInputs.add(this.ldapPortInput);
                    this.ldapPortInput.addClass("cg-textInput");
                    this.ldapPortInput.addClass("settings_textBox_halfbox_long");
                }
                this.ldapUsernameContainer = new DivContainer("settings_proxy_ldap_username_container", this.ldapTypeContainer, view);
                {
                    this.ldapUsernameContainer.addClass("settings_inputText_container");
                    this.ldapCredentialsHeader = new DivContainer("settings_proxy_ldap_usercredentials_header", this.ldapUsernameContainer, view);
                    this.ldapCredentialsHeader.setInnerHTML(i18n.get("settings_proxy_credentials"));
                    this.ldapCredentialsHeader.addClass("settings_box_inner_header");
                    this.ldapUsernameLabel = new DivContainer("settings_proxy_ldap_username_label", this.ldapUsernameContainer, view);
                    this.ldapUsernameLabel.setInnerHTML(i18n.get("settings_proxy_username"));
                    this.ldapUsernameLabel.addClass("settings_inputText_label");
                    this.ldapUsernameInput = new TextInput("settings_proxy_ldap_username", this.ldapUsernameContainer, view);
                    this.textInputs.add(this.ldapUsernameInput);
                    this.ldapUsernameInput.addClass("cg-textInput");
                    this.ldapUsernameInput.addClass("settings_textBox_halfbox_long");
                }

                this.ldapPasswordContainer = new DivContainer("settings_proxy_ldap_password_container", this.ldapTypeContainer, view);
                {
                    this.ldapPasswordContainer.addClass("settings_inputText_container");
                    this.ldapPasswordContainer.addClass("settings_proxy_password_container");
                    this.ldapPasswordLabel = new DivContainer("settings_proxy_ldap_password_label", this.ldapPasswordContainer, view);
                    this.ldapPasswordLabel.setInnerHTML(i18n.get("settings_proxy_password"));
                    this.ldapPasswordLabel.addClass("settings_inputText_label");
                    // Kept as a local rather than a field; after construction it is reached only
                    // through the input and icon placed in it.
                    DivContainer ldapPasswordInputContainer = new DivContainer("settings_proxy_ldap_password_label_inputContainer", this.ldapPasswordContainer, view);
                    ldapPasswordInputContainer.addClass("settings_passwordContainer");
                    this.ldapPasswordInput = new PasswordInput("settings_proxy_ldap_password", ldapPasswordInputContainer, view);
                    this.passwordInputs.add(this.ldapPasswordInput);
                    this.ldapPasswordInput.addClass("cg-textInput");
                    this.ldapPasswordInput.addClass("settings_textBox_halfbox_long");

                    // Same show/hide wiring as the general password, using the LDAP icon and input
                    // ids.
                    SpanContainer ldapHideIcon = new SpanContainer("settings_proxy_ldap_password_HideIcon", ldapPasswordInputContainer, view);
                    ldapHideIcon.addClass("settings_showHideIcon");
                    ldapHideIcon.addClass("cg-show-icon");
                    ldapHideIcon.addJavascriptEventListener("click", "function() {toggleShowHideIcon(\"settings_proxy_ldap_password_HideIcon\", \"settings_proxy_ldap_password\");}");
                }
            }
        }

        // Each general mode handler calls resetGenericFields whether or not its radio ended
        // checked, so any mode change blanks host, port and credentials. The type fallback reads
        // the stored type, not the bean: with "socks5" stored, choosing no proxy sets type
        // "direct"; with nothing stored, this handler sets no type.
        this.genericNoProxyRadio.onChange(() -> {
            if (this.genericNoProxyRadio.isChecked()) {
                proxyBean.setProxyGenericMode("noProxy");
                this.genericTypeContainer.setVisible(false);
                this.ntlmCheckBox.setVisible(false);

                if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_TYPE, "").isEmpty()) {
                    proxyBean.setProxyGenericType("direct");
                }
            }

            this.resetGenericFields();

        });

        // Manual mode shows the type section and hides the NTLM box; with no stored type the bean
        // type defaults to "http", otherwise it is left to the type radio handlers.
        this.genericManualRadio.onChange(() -> {
            if (this.genericManualRadio.isChecked()) {
                proxyBean.setProxyGenericMode("manual");
                this.genericTypeContainer.setVisible(true);
                this.ntlmCheckBox.setVisible(false);

                if (ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_TYPE, "").isEmpty()) {
                    proxyBean.setProxyGenericType("http");
                }
            }

            this.resetGenericFields();
        });
        // System mode hides the manual section and shows the NTLM box; with no stored type the
        // bean type becomes "direct".
        this.genericSystemRadio.onChange(() -> {
            if (this.genericSystemRadio.isChecked()) {
                // The NTLM checkbox state is read when system mode is chosen; toggling the
                // checkbox afterwards updates the mode through its own handler.
                if (this.ntlmCheckBox.isChecked()) {
                    proxyBean.setProxyGenericMode("ntlm");
                } else {
                    proxyBean.setProxyGenericMode("automatic");
                }
                this.genericTypeContainer.setVisible(false);
                this.ntlmCheckBox.setVisible(true);
                if (ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_TYPE, "").isEmpty()) {
                    proxyBean.setProxyGenericType("direct");
                }
            }

            this.resetGenericFields();
        });


        //Generic Radio buttons Initial Check Status Setup
        switch (ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_MODE, "")) {
            case "noProxy":
                this.genericNoProxyRadio.check(true);

                this.genericTypeContainer.setVisible(false);
                this.ntlmCheckBox.setVisible(false);
                break;
            case "manual":
                this.genericManualRadio.check(true);

                this.genericTypeContainer.setVisible(true);
                this.ntlmCheckBox.setVisible(false);
                break;
            case "ntlm":
                // System mode with NTLM: the box is ticked first, so the system handler keeps "ntlm".
                this.ntlmCheckBox.check(false);
            // Entered directly for "automatic" and by fall-through from "ntlm", which has no
            // break.
            case "automatic":
                this.genericSystemRadio.check(true);

                this.genericTypeContainer.setVisible(false);
                this.ntlmCheckBox.setVisible(true);
                break;
            default:
                this.genericNoProxyRadio.check(true);

                this.genericTypeContainer.setVisible(false);
                this.ntlmCheckBox.setVisible(false);
                break;
        }

        // Type handlers are registered after the mode is applied and act only while manual mode is
        // checked, so when the stored type is applied below, a handler can change the bean only if
        // manual mode is selected.
        this.genericHttpRadio.onChange(() -> {
            if (this.genericManualRadio.isChecked()) {
                proxyBean.setProxyGenericType("http");

                // HTTP, SOCKS4 and SOCKS5 all show the credential rows again in case NTLM hid
                // them.
                this.genericUsernameContainer.setVisible(true);
                this.genericPasswordContainer.setVisible(true);
            }
        });
        this.genericSocks4Radio.onChange(() -> {
            if (this.genericManualRadio.isChecked()) {
                proxyBean.setProxyGenericType("socks4");

                this.genericUsernameContainer.setVisible(true);
                this.genericPasswordContainer.setVisible(true);
            }
        });
        this.genericSocks5Radio.onChange(() -> {
            if (this.genericManualRadio.isChecked()) {
                proxyBean.setProxyGenericType("socks5");

                this.genericUsernameContainer.setVisible(true);
                this.genericPasswordContainer.setVisible(true);
            }
        });
        this.genericNtlmRadio.onChange(() -> {
            if (this.genericManualRadio.isChecked()) {
                proxyBean.setProxyGenericType("ntlm");
                // Texts are blanked before hiding, so writeProperties saves empty credentials for
                // an NTLM proxy rather than earlier typed ones.
                this.genericUsernameInput.setText("");
                this.genericPasswordInput.setText("");
                this.genericUsernameContainer.setVisible(false);
                this.genericPasswordContainer.setVisible(false);
            }
        });

        //Initial Status Value from generic types
        switch (ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_TYPE, "")) {
            case "socks4":
                this.genericSocks4Radio.check(true);
                break;
            case "socks5":
                this.genericSocks5Radio.check(true);
                break;
            case "ntlm":
                this.genericNtlmRadio.check(true);
                this.ntlmCheckBox.check(true);
                break;
            default:
                this.genericHttpRadio.check(true);
                break;
        }

        // Loaded after both radio switches because the mode handlers blank these inputs; a stored
        // value is applied only when non-empty, so an empty one leaves the input as built.
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_HOST, "").isEmpty()) {
            this.genericHostInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_HOST));
        }
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_PORT, "").isEmpty()) {
            this.genericPortInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_PORT));
        }
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_USER, "").isEmpty()) {
            this.genericUsernameInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_USER));
        }
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_PSW, "").isEmpty()) {
            this.genericPasswordInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_PSW));
        }


        //LDAP RADIO GROUP
        this.ldapNoProxyRadio.onChange(() -> {
            proxyBean.setProxyLDAPMode("noProxy");
            this.ldapTypeContainer.setVisible(false);

            if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_TYPE, "").isEmpty()) {
                proxyBean.setProxyLDAPType("direct");
            }

            this.resetLdapFields();
        });

        // Manual mode shows the LDAP section and defaults the bean type to "http" when no LDAP
        // type is stored, then blanks the LDAP inputs.
        this.ldapManualRadio.onChange(() -> {
            proxyBean.setProxyLDAPMode("manual");
            this.ldapTypeContainer.setVisible(true);

            if (ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_TYPE, "").isEmpty()) {
                proxyBean.setProxyLDAPType("http");
            }

            this.resetLdapFields();
        });
        // LDAP follows the generic proxy. Its type comes from the stored generic type, or "direct"
        // when none is stored, until writeProperties sets the generic type being saved. The current
        // generic fields are copied into the hidden LDAP inputs, so validation and writeProperties
        // see generic values for LDAP.
        this.ldapGenericRadio.onChange(() -> {
            proxyBean.setProxyLDAPMode("generic");
            this.ldapTypeContainer.setVisible(false);

            // Example: a stored general type of "socks4" gives LDAP type "socks4"; with none
            // stored it is "direct".
            proxyBean.setProxyLDAPType(ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_TYPE, "direct"));
            //Generic Content to LDAP Proxy
            this.copyGenericToLdap();
        });

        //LDAP Radio buttons Initial Check Status Setup
        switch (ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_MODE, "")) {
            case "manual":
                this.ldapManualRadio.check(true);

                this.ldapTypeContainer.setVisible(true);
                break;
            case "generic":
                this.ldapGenericRadio.check(true);

                this.ldapTypeContainer.setVisible(false);
                break;
            default:
                this.ldapNoProxyRadio.check(true);

                this.ldapTypeContainer.setVisible(false);
                break;
        }

        //LDAP Manual RADIO GROUP
        this.ldapHttpRadio.onChange(() -> {
            // HTTP is honoured only in manual mode; SOCKS4 and SOCKS5 also act in generic mode and
            // then copy the general fields again, since the LDAP inputs are hidden there.
            if (this.ldapManualRadio.isChecked()) {
                proxyBean.setProxyLDAPType("http");
                this.ldapUsernameContainer.setVisible(true);
                this.ldapPasswordContainer.setVisible(true);
            }
        });
        this.ldapSocks4Radio.onChange(() -> {
            if (this.ldapManualRadio.isChecked() || this.ldapGenericRadio.isChecked()) {
                proxyBean.setProxyLDAPType("socks4");
                this.ldapUsernameContainer.setVisible(true);
                this.ldapPasswordContainer.setVisible(true);
            }
            if (this.ldapGenericRadio.isChecked()) {
                this.copyGenericToLdap();
            }
        });
        this.ldapSocks5Radio.onChange(() -> {
            if (this.ldapManualRadio.isChecked() || this.ldapGenericRadio.isChecked()) {
                proxyBean.setProxyLDAPType("socks5");
                this.ldapUsernameContainer.setVisible(true);
                this.ldapPasswordContainer.setVisible(true);
            }
            if (this.ldapGenericRadio.isChecked()) {
                this.copyGenericToLdap();
            }
        });


        //Initial Status Value from LDAP types
        switch (ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_TYPE, "")) {
            case "socks4":
                this.ldapSocks4Radio.check(true);
                break;
            case "socks5":
                this.ldapSocks5Radio.check(true);
                break;
            default:
                this.ldapHttpRadio.check(true);
                break;
        }

        // Loaded after the LDAP radios so the mode handlers' blanking cannot erase them; only
        // non-empty stored values are applied.
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_HOST, "").isEmpty()) {
            this.ldapHostInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_HOST));
        }
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_PORT, "").isEmpty()) {
            this.ldapPortInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_PORT));
        }
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_USER, "").isEmpty()) {
            this.ldapUsernameInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_USER));
        }
        if (!ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_PSW, "").isEmpty()) {
            this.ldapPasswordInput.setText(ClientProperties.getInstance().get(NetworkProperties.PROXY_LDAP_PSW));
        }
    }


    /**
     * Blanks every input in the two lists. The radio checks come after blanking and may fire the
     * mode handlers, which reset the fields again.
     */
    protected void resetProxySettings() {
        this.clearErrorStates();
        for (TextInput input : this.textInputs) {
            input.setText("");
        }
        this.clearErrorStates();
        for (PasswordInput input : this.passwordInputs) {
            input.setText("");
        }

        // Both groups return to no proxy with HTTP as type, and the NTLM box is unticked last.
        this.genericNoProxyRadio.check(true);
        this.ldapNoProxyRadio.check(true);

        this.genericHttpRadio.check(true);
        this.ldapHttpRadio.check(true);

        this.ntlmCheckBox.uncheck(true);
    }

    /**
     * Returns true only when no required field is empty; all four checks run, so every missing
     * field is flagged at once. General host and port are required only in manual mode; LDAP host
     * and port in manual and generic modes, where generic checks the copied general values. A
     * value of spaces counts as filled. Example: general manual with host "" and port "8080", LDAP
     * no proxy: only the host error shows and the result is false.
     */
    protected boolean checkNoMandatoryProxyParamsAreMissing() {
        boolean valid = true;
        this.clearErrorStates();

        if (this.genericManualRadio.isChecked()) {
            if (this.genericHostInput.getText().isEmpty()) {
                this.genericHostInput.addClass("cg-textInput-Error");
                this.genericHostError.setVisible(true);
                valid = false;
            }
            if (this.genericPortInput.getText().isEmpty()) {
                this.genericPortInput.addClass("cg-textInput-Error");
                this.genericPortError.setVisible(true);
                valid = false;
            }
        }

        if (!this.ldapNoProxyRadio.isChecked()) {
            if (this.ldapHostInput.getText().isEmpty()) {
                this.ldapHostInput.addClass("cg-textInput-Error");
                this.ldapHostError.setVisible(true);
                valid = false;
            }
            if (this.ldapPortInput.getText().isEmpty()) {
                this.ldapPortInput.addClass("cg-textInput-Error");
                this.ldapPortError.setVisible(true);
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Removes the error class and hides the message for the four validated inputs only; called
     * first in validation so marks from an earlier check do not linger.
     */
    private void clearErrorStates() {
        this.genericHostInput.removeClass("cg-textInput-Error");
        this.genericPortInput.removeClass("cg-textInput-Error");
        this.ldapHostInput.removeClass("cg-textInput-Error");
        this.ldapPortInput.removeClass("cg-textInput-Error");

        this.genericHostError.setVisible(false);
        this.genericPortError.setVisible(false);
        this.ldapHostError.setVisible(false);
        this.ldapPortError.setVisible(false);
    }

    /**
     * Copies all eight input texts into the bean whatever the selected modes, so hidden inputs are
     * saved as they stand, for example empty after a mode change blanked them.
     */
    @Override
    protected void writeProperties() {
        //Generic
        //Host
        this.proxyBean.setProxyHost(this.genericHostInput.getText());
        //Port
        this.proxyBean.setProxyPort(this.genericPortInput.getText());
        //User
        this.proxyBean.setProxyUser(this.genericUsernameInput.getText());
        //Password
        this.proxyBean.setProxyPassword(this.genericPasswordInput.getText());
        //LDAP
        //Host
        this.proxyBean.setProxyLDAPHost(this.ldapHostInput.getText());
        //Port
        this.proxyBean.setProxyLDAPPort(this.ldapPortInput.getText());
        //User
        this.proxyBean.setProxyLDAPUser(this.ldapUsernameInput.getText());
        //Password
        this.proxyBean.setProxyLDAPPassword(this.ldapPasswordInput.getText());
        //LDAP using the generic proxy takes the generic type chosen in this panel, else the stored one
        if (this.ldapGenericRadio.isChecked()) {
            // A type set on the bean in this panel wins; null means none was set, so the stored
            // type or "direct" is used. Example: picking SOCKS5 under manual sets the bean type
            // "socks5", and LDAP in generic mode saves "socks5" too.
            String genericType = this.proxyBean.getValue(NetworkProperties.PROXY_GENERIC_TYPE);
            this.proxyBean.setProxyLDAPType(genericType != null ? genericType : ClientProperties.getInstance().get(NetworkProperties.PROXY_GENERIC_TYPE, "direct"));
        }

        //Write Values
        this.writeValuesOnSettings(this.proxyBean);
    }

    //Reset LDAP Proxy Panel
    private void resetLdapFields() {

        // Blanks the four LDAP inputs and clears host and port error state; username and password
        // have no error state to clear.
        this.ldapHostInput.setText("");
        this.ldapHostError.setVisible(false);
        this.ldapHostInput.removeClass("cg-textInput-Error");

        this.ldapPortInput.setText("");
        this.ldapPortError.setVisible(false);
        this.ldapPortInput.removeClass("cg-textInput-Error");

        this.ldapUsernameInput.setText("");
        this.ldapPasswordInput.setText("");
    }

    //Reset Generic Proxy Panel
    private void resetGenericFields() {
        // Blanks the four general inputs and clears host and port error state; run by every
        // general mode handler, so any mode change discards typed values.
        this.genericHostInput.setText("");
        this.genericHostError.setVisible(false);
        this.genericHostInput.removeClass("cg-textInput-Error");

        this.genericHostError.setVisible(false);

        this.genericPortInput.setText("");
        this.genericPortInput.removeClass("cg-textInput-Error");

        this.genericPortError.setVisible(false);

        this.genericUsernameInput.setText("");
        this.genericPasswordInput.setText("");
    }

    private void copyGenericToLdap() {
        // Copies the four texts one for one from general to LDAP; run when LDAP generic mode is
        // chosen and when a SOCKS type changes while that mode is selected.
        this.ldapHostInput.setText(this.genericHostInput.getText());
        this.ldapPortInput.setText(this.genericPortInput.getText());
        this.ldapUsernameInput.setText(this.genericUsernameInput.getText());
        this.ldapPasswordInput.setText(this.genericPasswordInput.getText());
    }
}
