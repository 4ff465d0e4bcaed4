/*
 * Builds the graphic-signature settings section. It has yes/no choices for showing an image, date,
 * reason and location and for preserving PDF/A, a choice among a logo, a default and a custom
 * image, and a preview with a button that picks a custom file. Every widget is created and wired
 * in the constructor, and each handler writes its choice straight to ClientProperties at user
 * priority as soon as it is made. The stored values decide the initial preview and which
 * image-source radio is checked. The image on/off choice greys the preview and disables the picker
 * through updateImageState.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Constants;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;

import java.io.File;
import java.util.List;

public class SettingsGraphicSignaturePanel extends SettingsPanel {
    /**
     * One shared bundle supplies every header, radio and button text in the panel; all keys except
     * the button label are looked up once, during construction.
     */
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * Each yes/no section below has the same shape: a container, a header holding the localized
     * title, and two radios whose ids end in _true and _false.
     */
    private DivContainer imageContainer;
    private DivContainer imageHeader;
    private CGRadioButton imageYesRadio;
    private CGRadioButton imageNoRadio;

    private DivContainer dateContainer;
    private DivContainer dateHeader;
    private CGRadioButton dateYesRadio;
    private CGRadioButton dateNoRadio;

    private DivContainer reasonContainer;
    private DivContainer reasonHeader;
    private CGRadioButton reasonYesRadio;
    private CGRadioButton reasonNoRadio;

    /**
     * Preview of the signature image plus the button that opens a file dialog; the button is
     * hidden whenever a bundled image is selected.
     */
    private DivContainer appearanceHeader;
    private DivContainer appearanceContainer;
    private Image appearanceImage;
    private Button modifyImageButton;

    private DivContainer locationContainer;
    private DivContainer locationHeader;
    private CGRadioButton locationYesRadio;
    private CGRadioButton locationNoRadio;

    private DivContainer preservePdfaContainer;
    private DivContainer preservePdfaHeader;
    private CGRadioButton preservePdfaYesRadio;
    private CGRadioButton preservePdfaNoRadio;

    /**
     * Three-way choice of image source: the bundled logo, the bundled default, or a custom file
     * chosen through the modify button.
     */
    private DivContainer selImageContainer;
    private DivContainer selImageHeader;
    private CGRadioButton logoImageRadio;
    private CGRadioButton defaultImageRadio;
    private CGRadioButton customImageRadio;

    public SettingsGraphicSignaturePanel(DOMElement parent, View view) {
        super(parent, view);

        // creo la container per immagine
        this.imageContainer = new DivContainer("settings_firma_grafica_immagine_container", this.parent, view);
        // Every section gets the same row-layout class on its container and the box-header class
        // on its header; only ids and texts differ between sections.
        this.imageContainer.addClass("settings_three_in_a_row_options");
        this.imageHeader = new DivContainer("settings_firma_grafica_immagine_header", this.imageContainer, view);
        this.imageHeader.setInnerHTML(i18n.get("settings_graphic_signature_image"));
        this.imageHeader.addClass("settings_box_header");
        // Yes and No get distinct ids but the same last argument, which every radio of a section
        // shares.
        this.imageYesRadio = new CGRadioButton("settings_firma_grafica_immagine_radio_button_true", this.imageContainer, view, i18n.get("settings_yes"), "settings_firma_grafica_immagine_radio_button");
        this.imageYesRadio.addClass("settings_radio_buttons");
        this.imageNoRadio = new CGRadioButton("settings_firma_grafica_immagine_radio_button_false", this.imageContainer, view, i18n.get("settings_no"), "settings_firma_grafica_immagine_radio_button");
        this.imageNoRadio.addClass("settings_radio_buttons");

        // creo la container per date
        this.dateContainer = new DivContainer("settings_firma_grafica_date_container", this.parent, view);
        this.dateContainer.addClass("settings_three_in_a_row_options");
        this.dateHeader = new DivContainer("settings_firma_grafica_date_header", this.dateContainer, view);
        this.dateHeader.setInnerHTML(i18n.get("settings_graphic_signature_date"));
        this.dateHeader.addClass("settings_box_header");
        this.dateYesRadio = new CGRadioButton("settings_firma_grafica_date_header_radio_button_true", this.dateContainer, view, i18n.get("settings_yes"), "settings_firma_grafica_date_radio_button");
        this.dateYesRadio.addClass("settings_radio_buttons");
        this.dateNoRadio = new CGRadioButton("settings_firma_grafica_date_header_radio_button_false", this.dateContainer, view, i18n.get("settings_no"), "settings_firma_grafica_date_radio_button");
        this.dateNoRadio.addClass("settings_radio_buttons");

        // creo la container per motivo
        this.reasonContainer = new DivContainer("settings_firma_grafica_motivo_container", this.parent, view);
        this.reasonContainer.addClass("settings_three_in_a_row_options");
        this.reasonHeader = new DivContainer("settings_firma_grafica_motivo_header", this.reasonContainer, view);
        this.reasonHeader.setInnerHTML(i18n.get("settings_graphic_signature_reason"));
        this.reasonHeader.addClass("settings_box_header");

        this.reasonYesRadio = new CGRadioButton("settings_firma_grafica_motivo_radio_button_true", this.reasonContainer, view, i18n.get("settings_yes"), "settings_firma_grafica_motivo_radio_button");
        this.reasonYesRadio.addClass("settings_radio_buttons");
        this.reasonNoRadio = new CGRadioButton("settings_firma_grafica_motivo_radio_button_false", this.reasonContainer, view, i18n.get("settings_no"), "settings_firma_grafica_motivo_radio_button");
        this.reasonNoRadio.addClass("settings_radio_buttons");

        //creo la container per la selezione immagine
        selImageContainer = new DivContainer("settings_firma_grafica_selImage_container", this.parent, view);
        selImageContainer.addClass("settings_three_in_a_row_options");
        selImageHeader = new DivContainer("settings_firma_grafica_selImage_header", this.selImageContainer, view);
        selImageHeader.setInnerHTML(i18n.get("settings_graphic_signature_select_image_head"));
        selImageHeader.addClass("settings_box_header");

        // The three source radios share the same final argument, and each one uses its own id as
        // its i18n label key.
        this.logoImageRadio = new CGRadioButton("settings_firma_grafica_selImage_radio_button_logo", this.selImageContainer, view, i18n.get("settings_firma_grafica_selImage_radio_button_logo"), "settings_firma_grafica_selImage_radio_button");
        this.logoImageRadio.addClass("settings_radio_buttons");

        this.defaultImageRadio = new CGRadioButton("settings_firma_grafica_selImage_radio_button_default", this.selImageContainer, view, i18n.get("settings_firma_grafica_selImage_radio_button_default"), "settings_firma_grafica_selImage_radio_button");
        this.defaultImageRadio.addClass("settings_radio_buttons");

        this.customImageRadio = new CGRadioButton("settings_firma_grafica_selImage_radio_button_custom", this.selImageContainer, view, i18n.get("settings_firma_grafica_selImage_radio_button_custom"), "settings_firma_grafica_selImage_radio_button");
        this.customImageRadio.addClass("settings_radio_buttons");

        // creo la container per lo aspetto immagine
        this.appearanceContainer = new DivContainer("settings_firma_grafica_appearanceImage_container", this.parent, view);
        this.appearanceContainer.addClass("settings_three_in_a_row_options");
        this.appearanceHeader = new DivContainer("settings_firma_grafica_appearanceImage_header", this.appearanceContainer, view);
        this.appearanceHeader.setInnerHTML(i18n.get("settings_graphic_signature_selected_image"));
        this.appearanceHeader.addClass("settings_box_header");
        // Starts with no source; the branch further down sets it from the custom file or from a
        // bundled image.
        this.appearanceImage = new Image("settings_firma_grafica_appearanceImage", this.appearanceContainer, view);
        this.appearanceImage.addClass("settings_firma_grafica_appearanceImage");

        // The label is passed as a supplier that calls i18n, not as a fixed string.
        this.modifyImageButton = new Button("settings_firma_grafica_modifyImageBtn", this.appearanceContainer, view, () -> i18n.get("settings_graphic_signature_select"));
        this.modifyImageButton.addClass("cg-button-secondary");
        this.modifyImageButton.addClass("settings_firma_grafica_modifyImageBtn");

        // creo la container per la posizione
        this.locationContainer = new DivContainer("settings_firma_grafica_localita_container", this.parent, view);
        this.locationContainer.addClass("settings_three_in_a_row_options");
        this.locationHeader = new DivContainer("settings_firma_grafica_localita_header", this.locationContainer, view);
        this.locationHeader.setInnerHTML(i18n.get("settings_graphic_signature_location"));
        this.locationHeader.addClass("settings_box_header");
        this.locationYesRadio = new CGRadioButton("settings_firma_grafica_localita_radio_button_true", this.locationContainer, view, i18n.get("settings_yes"), "settings_firma_grafica_localita_radio_button");
        this.locationYesRadio.addClass("settings_radio_buttons");
        this.locationNoRadio = new CGRadioButton("settings_firma_grafica_localita_radio_button_false", this.locationContainer, view, i18n.get("settings_no"), "settings_firma_grafica_localita_radio_button");
        this.locationNoRadio.addClass("settings_radio_buttons");

        // creo la container per preservare PDF/A
        this.preservePdfaContainer = new DivContainer("settings_firma_grafica_preserve_pdfa_container", this.parent, view);
        this.preservePdfaContainer.addClass("settings_three_in_a_row_options");

        this.preservePdfaHeader = new DivContainer("settings_firma_grafica_preserve_pdfa_header", this.preservePdfaContainer, view);
        this.preservePdfaHeader.setInnerHTML(i18n.get("settings_graphic_signature_preserve_pdf_a"));
        this.preservePdfaHeader.addClass("settings_box_header");

        this.preservePdfaYesRadio = new CGRadioButton("settings_firma_grafica_preserve_pdfa_radio_button_true", this.preservePdfaContainer, view, i18n.get("settings_yes"), "settings_firma_grafica_preserve_pdfa_radio_button");
        this.preservePdfaYesRadio.addClass("settings_radio_buttons");

        this.preservePdfaNoRadio = new CGRadioButton("settings_firma_grafica_preserve_pdfa_radio_button_false", this.preservePdfaContainer, view, i18n.get("settings_no"), "settings_firma_grafica_preserve_pdfa_radio_button");
        this.preservePdfaNoRadio.addClass("settings_radio_buttons");


        // The image toggle goes through SettingsUtils before its own handlers exist; those
        // handlers are attached further down, after the preview state has been set from the stored
        // value.
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.GRAPHICSIGNATURE_IMAGE, this.imageYesRadio, this.imageNoRadio, "false");

        // Reason, date, location and PDF/A radios each store "true" or "false" under their own key
        // when changed, and SettingsUtils is called for each pair only after both of its handlers
        // are attached.
        this.reasonYesRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_MOTIVO, "true", ClientProperties.Priority.USER)
        );

        this.dateNoRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_DATE, "false", ClientProperties.Priority.USER)
        );
        this.dateYesRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_DATE, "true", ClientProperties.Priority.USER)
        );
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.GRAPHICSIGNATURE_DATE, this.dateYesRadio, this.dateNoRadio, "false");

        this.reasonNoRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_MOTIVO, "false", ClientProperties.Priority.USER)
        );
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.GRAPHICSIGNATURE_MOTIVO, this.reasonYesRadio, this.reasonNoRadio, "false");

        this.locationYesRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_LOCALITA, "true", ClientProperties.Priority.USER)
        );
        this.locationNoRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_LOCALITA, "false", ClientProperties.Priority.USER)
        );
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.GRAPHICSIGNATURE_LOCALITA, this.locationYesRadio, this.locationNoRadio, "false");

        this.preservePdfaYesRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_PRESERVEPDFA, "true", ClientProperties.Priority.USER)
        );
        this.preservePdfaNoRadio.onChange(() ->
                ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_PRESERVEPDFA, "false", ClientProperties.Priority.USER)
        );
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.GRAPHICSIGNATURE_PRESERVEPDFA, this.preservePdfaYesRadio, this.preservePdfaNoRadio, "false");

        // A non-empty custom path takes precedence over the default-source property, and a missing
        // path counts as empty; the modify button keeps its visibility in this branch.
        if(!ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "").isEmpty()) {
            this.customImageRadio.check(true);
            // If the stored file can no longer be read into base64 (null), the preview falls back
            // to the bundled default icon while the custom radio and the stored path stay as they
            // are.
            String source = ImageHandler.retrieveBase64ImageFromFile(new File(ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE)));
            if(source == null) {
                source = ImageHandler.retrieveBase64Image("icon_big_semi_transparent.png");
            }
            this.appearanceImage.setSource(source);
        } else {
            this.customImageRadio.check(false);
            this.modifyImageButton.setVisible(false);
            // Only the exact value icon_big_semi_transparent_new selects the logo; an unset
            // property or any other value shows the default icon. Example: a stored
            // icon_big_semi_transparent checks defaultImageRadio and loads
            // icon_big_semi_transparent.png.
            String sourcePropertyVal = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE, "icon_big_semi_transparent");
            if(sourcePropertyVal.equals("icon_big_semi_transparent_new")){
                logoImageRadio.check(true);
                this.appearanceImage.setSource(ImageHandler.retrieveBase64Image("icon_big_semi_transparent_new.png"));
            } else {
                this.defaultImageRadio.check(true);
                this.appearanceImage.setSource(ImageHandler.retrieveBase64Image("icon_big_semi_transparent.png"));
            }
        }

        // An unset image property reads as "true", so the preview is greyed and the button
        // disabled only when "false" was stored explicitly.
        if("false".equals(ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE, "true"))){
            this.appearanceImage.addClass("settings_firma_grafica_disabled_image");
            this.modifyImageButton.setDisable(true);
        }

        // Both image handlers store the choice first and then let updateImageState restyle the
        // preview; the argument names which radio must be checked for the restyle to apply.
        this.imageYesRadio.onChange(() -> {
            ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE, "true", ClientProperties.Priority.USER);
            updateImageState(false);
        });

        this.imageNoRadio.onChange(() -> {
            ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE, "false", ClientProperties.Priority.USER);
            updateImageState(true);
        });


        // Opens a file dialog limited to the appearance image formats and uses only the first
        // returned path; a null or empty result leaves the preview and the properties unchanged.
        this.modifyImageButton.onClick(event -> {
            FileDialog dialog = new FileDialog(view, i18n.get("settings_graphic_signature_select_image"), Constants.APPEARANCE_IMAGE_FORMATS);

            List<String> result = dialog.showOpenDialog(false);
            if(result != null && !result.isEmpty()) {
                File imageFile = new File(result.get(0));
                String source = ImageHandler.retrieveBase64ImageFromFile(imageFile);
                // A file that ImageHandler cannot turn into base64 clears the custom path, so the
                // next time the panel is built it takes the logo-or-default branch; the preview
                // shown now is not changed.
                if(source == null){
                    ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "", ClientProperties.Priority.USER);
                }else {
                    this.appearanceImage.setSource(source);
                    // The absolute path is stored, so the file is read again from that same
                    // location whenever the panel is built.
                    ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, imageFile.getAbsolutePath(), ClientProperties.Priority.USER);

                }
            }
        });

        // Choosing a bundled image clears the custom path and records the image name without its
        // extension; the constructor later maps that name back to this radio and to the .png
        // resource.
        this.defaultImageRadio.onChange(() -> {
            ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "", ClientProperties.Priority.USER);
            ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE, "icon_big_semi_transparent", ClientProperties.Priority.USER);
            this.modifyImageButton.setVisible(false);
            this.appearanceImage.setSource(ImageHandler.retrieveBase64Image("icon_big_semi_transparent.png"));
        });

        // Same steps as the default radio, but it records and shows the _new logo image.
        this.logoImageRadio.onChange(() -> {
            ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "", ClientProperties.Priority.USER);
            ClientProperties.getInstance().set(UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE, "icon_big_semi_transparent_new", ClientProperties.Priority.USER);
            this.modifyImageButton.setVisible(false);
            this.appearanceImage.setSource(ImageHandler.retrieveBase64Image("icon_big_semi_transparent_new.png"));
        });

        // Selecting custom only reveals the button and stores nothing, so if no file is picked the
        // custom path keeps what the bundled radios last wrote.
        this.customImageRadio.onChange(() -> {
            this.modifyImageButton.setVisible(true);
        });
    }

    /**
     * disable true disables and false enables. A change is made only when the radio matching the
     * value is checked; otherwise the preview and button keep their current state.
     */
    private void updateImageState(boolean disable){
        if(!disable && imageYesRadio.isChecked()){
            // Uses the same CSS class the constructor adds when the image property is "false", so
            // both paths give a disabled preview the same look.
            this.appearanceImage.removeClass("settings_firma_grafica_disabled_image");
            this.modifyImageButton.setDisable(false);
        } else if(disable && imageNoRadio.isChecked()){
            this.appearanceImage.addClass("settings_firma_grafica_disabled_image");
            this.modifyImageButton.setDisable(true);
        }
    }
}
