/*
 * Builds the functionality settings box with three show or hide choices. Each choice is stored as
 * the string "true" or "false" under SHOW_CIFRA, SHOW_DECIFRA or SHOW_MARCA with USER priority.
 * Every block follows the same steps: a container under the parent, a header, a show radio and a
 * hide radio whose handlers write the property, then a SettingsUtils call. That call receives the
 * property, the hide radio, the show radio and "true". The blocks share only ClientProperties and
 * the parent.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

public class SettingsFuncionalityPanel extends SettingsPanel {
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
    /**
     * Each choice keeps a container, a header and a pair of radios; the fields are written only in
     * the constructor.
     */
    private DivContainer cifraContainer;
    private DivContainer cifraHeader;
    private CGRadioButton cifraShowRadio;
    private CGRadioButton cifraHideRadio;
    private DivContainer decifraContainer;
    private DivContainer decifraHeader;
    private CGRadioButton decifraShowRadio;
    private CGRadioButton decifraHideRadio;
    private DivContainer marcaContainer;
    private DivContainer marcaHeader;
    private CGRadioButton marcaShowRadio;
    private CGRadioButton marcaHideRadio;

    /**
     * The parent and view come from SettingsPanel, and the three containers are created under
     * this.parent in the order cifra, decifra, marca.
     */
    public SettingsFuncionalityPanel(DOMElement parent, View view) {
        super(parent, view);

        //Funzionalità -> Cifra
        cifraContainer = new DivContainer("settings_funzionalita_cifra_container", this.parent, this.view);
        cifraContainer.addClass("settings_three_in_a_row_options");

        cifraHeader = new DivContainer("settings_funzionalita_cifra_header", cifraContainer, view);
        cifraHeader.setInnerHTML(i18n.get("settings_functionality_crypt"));
        cifraHeader.addClass("settings_box_header");

        // Both radios of a pair pass the same last string, and each pair uses a different one.
        cifraShowRadio = new CGRadioButton("settings_funzionalita_cifra_radio_button_show", cifraContainer, view, i18n.get("settings_functionality_show"), "settings_funzionalita_cifra_radio_button");
        cifraShowRadio.addClass("settings_radio_buttons");
        // Choosing show stores the string "true", not a boolean, and hide stores "false". The
        // write goes to ClientProperties at once; the panel keeps no copy.
        cifraShowRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_CIFRA, "true", ClientProperties.Priority.USER));
        cifraHideRadio = new CGRadioButton("settings_funzionalita_cifra_radio_button_hide", cifraContainer, view, i18n.get("settings_functionality_not_show"), "settings_funzionalita_cifra_radio_button");
        cifraHideRadio.addClass("settings_radio_buttons");
        cifraHideRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_CIFRA, "false", ClientProperties.Priority.USER));

        // The radio that stores "false" is passed first and the one that stores "true" second,
        // with "true" as the last argument. The decifra and marca calls keep this same order.
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_CIFRA, cifraHideRadio, cifraShowRadio, "true");
        //Fine Funzionalità -> Cifra

        //Funzionalità -> Decifra
        decifraContainer = new DivContainer("settings_funzionalita_decifra_container", this.parent, this.view);
        decifraContainer.addClass("settings_three_in_a_row_options");

        decifraHeader = new DivContainer("settings_funzionalita_decifra_header", decifraContainer, view);
        decifraHeader.setInnerHTML(i18n.get("settings_functionality_decrypt"));
        decifraHeader.addClass("settings_box_header");

        decifraShowRadio = new CGRadioButton("settings_funzionalita_decifra_radio_button_show", decifraContainer, view, i18n.get("settings_functionality_show"), "settings_funzionalita_decifra_radio_button");
        decifraShowRadio.addClass("settings_radio_buttons");
        decifraShowRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_DECIFRA, "true", ClientProperties.Priority.USER));
        decifraHideRadio = new CGRadioButton("settings_funzionalita_decifra_radio_button_hide", decifraContainer, view, i18n.get("settings_functionality_not_show"), "settings_funzionalita_decifra_radio_button");
        decifraHideRadio.addClass("settings_radio_buttons");
        decifraHideRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_DECIFRA, "false", ClientProperties.Priority.USER));
        // Called after both decifra handlers are attached, matching the order of the other two
        // blocks.
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_DECIFRA, decifraHideRadio, decifraShowRadio, "true");
        //Fine Funzionalità -> Decifra

        //Funzionalità -> Marca Tempo
        marcaContainer = new DivContainer("settings_funzionalita_marca_temporale_container", this.parent, this.view);
        marcaContainer.addClass("settings_three_in_a_row_options");

        marcaHeader = new DivContainer("settings_funzionalita_marca_temporale_header", marcaContainer, view);
        marcaHeader.setInnerHTML(i18n.get("settings_functionality_mark"));
        marcaHeader.addClass("settings_box_header");

        marcaShowRadio = new CGRadioButton("settings_funzionalita_marca_temporale_radio_button_show", marcaContainer, view, i18n.get("settings_functionality_show"), "settings_funzionalita_marca_temporale_radio_button");
        marcaShowRadio.addClass("settings_radio_buttons");
        // As with the other pairs, each click writes straight through
        // ClientProperties.getInstance().
        marcaShowRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_MARCA, "true", ClientProperties.Priority.USER));
        marcaHideRadio = new CGRadioButton("settings_funzionalita_marca_temporale_radio_button_hide", marcaContainer, view, i18n.get("settings_functionality_not_show"), "settings_funzionalita_marca_temporale_radio_button");
        marcaHideRadio.addClass("settings_radio_buttons");
        marcaHideRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_MARCA, "false", ClientProperties.Priority.USER));
        // Last step of the constructor, with the same false-radio-first argument order.
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_MARCA, marcaHideRadio, marcaShowRadio, "true");
        //Fine Funzionalità -> Marca Tempo
    }
}
