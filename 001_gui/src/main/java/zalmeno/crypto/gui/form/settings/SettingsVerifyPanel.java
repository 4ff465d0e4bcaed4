/*
 * Builds a settings panel of three yes/no choices about verification display, each a container
 * holding a localized header and a pair of radio buttons, and keeps the user's picks in a
 * SettingsVerifyBean. Each button's change handler writes true or false into the bean.
 * SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler is then called once per pair with its
 * UserProperties key. writeProperties passes the bean to writeValuesOnSettings.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

public class SettingsVerifyPanel extends SettingsPanel {
	/**
	 * Shared by every instance, loaded once from the given bundle path, and used for the three
	 * headers and the yes/no labels.
	 */
	private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	/**
	 * Holds the three choices as the user makes them. Within this class it is written only by the
	 * change handlers set up in the constructor, and writeProperties hands it on.
	 */
	private final SettingsVerifyBean settingsBean = new SettingsVerifyBean();

	private DivContainer compressedContainer;
	private DivContainer compressedHeader;
	private CGRadioButton compressedFormatYes;
	private CGRadioButton compressedFormatNo;
	
	private DivContainer feaContainer;
	private DivContainer feaHeader;
	private CGRadioButton feaYes;
	private CGRadioButton feaNo;
	
	private DivContainer compressedIntermediateContainer;
	private DivContainer compressedIntermediateHeader;
	private CGRadioButton compressedIntermediateYes;
	private CGRadioButton compressedIntermediateNo;
	
	public SettingsVerifyPanel(DOMElement parent, View view) {
		super(parent, view);

		// The three containers are attached to the parent given to the base constructor, while
		// each header and button is attached to its own container.
		compressedContainer = new DivContainer("settings_verifica_show_compressed_container", this.parent, this.view);
		compressedHeader = new DivContainer("settings_verifica_show_compressed_header", compressedContainer, this.view);
		compressedHeader.setInnerHTML(i18n.get("settings_verify_compress"));
		compressedHeader.addClass("settings_box_header");
		
		// Both buttons of a pair get their own id but share the same last argument, and their
		// labels come from the shared settings_yes and settings_no keys.
		compressedFormatYes = new CGRadioButton("settings_verifica_show_compressed_format_radio_button_true", compressedContainer, this.view, i18n.get("settings_yes"), "settings_verifica_show_compressed_format_radio_button");
		compressedFormatYes.addClass("settings_radio_buttons");
		compressedFormatNo = new CGRadioButton("settings_verifica_show_compressed_format_radio_button_false", compressedContainer, this.view, i18n.get("settings_no"), "settings_verifica_show_compressed_format_radio_button");
		compressedFormatNo.addClass("settings_radio_buttons");
		
		feaContainer = new DivContainer("settings_verifica_show_fea_container", this.parent, this.view);
		feaHeader = new DivContainer("settings_verifica_show_fea_header", feaContainer, this.view);
		feaHeader.setInnerHTML(i18n.get("settings_verify_not_qualified"));
		feaHeader.addClass("settings_box_header");
		
		feaYes = new CGRadioButton("settings_verifica_show_fea_radio_button_true", feaContainer, this.view, i18n.get("settings_yes"), "settings_verifica_show_fea_radio_button");
		feaYes.addClass("settings_radio_buttons");
		feaNo = new CGRadioButton("settings_verifica_show_fea_radio_button_false", feaContainer, this.view, i18n.get("settings_no"), "settings_verifica_show_fea_radio_button");
		feaNo.addClass("settings_radio_buttons");
		
		compressedIntermediateContainer = new DivContainer("settings_verifica_show_compressed_intermediate_container", this.parent, this.view);
		compressedIntermediateHeader = new DivContainer("settings_verifica_show_compressed_intermediate_header", compressedIntermediateContainer, this.view);
		compressedIntermediateHeader.setInnerHTML(i18n.get("settings_verify_show_compressed_intermediate_header"));
		compressedIntermediateHeader.addClass("settings_box_header");
		
		compressedIntermediateYes = new CGRadioButton("settings_verifica_show_compressed_intermediate_radio_button_true", compressedIntermediateContainer, this.view, i18n.get("settings_yes"), "settings_verifica_show_compressed_intermediate_radio_button");
		compressedIntermediateYes.addClass("settings_radio_buttons");
		compressedIntermediateNo = new CGRadioButton("settings_verifica_show_compressed_intermediate_radio_button_false", compressedIntermediateContainer, this.view, i18n.get("settings_no"), "settings_verifica_show_compressed_intermediate_radio_button");
		compressedIntermediateNo.addClass("settings_radio_buttons");

		// The handlers are registered before the call below, so if that call raises change events
		// on the buttons, they already reach the bean.
		compressedFormatYes.onChange(() -> {settingsBean.setShowCompressedFormat(true);});
		compressedFormatNo.onChange(() -> {settingsBean.setShowCompressedFormat(false);});
		// Arguments go in the order property key, No button, Yes button, then the string true, and
		// the other two pairs follow the same order.
		SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_COMPRESSED, compressedFormatNo, compressedFormatYes, "true");
		
		feaYes.onChange(() -> {settingsBean.setShowFea(true);});
		feaNo.onChange(() -> {settingsBean.setShowFea(false);});
		SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_FEA, feaNo, feaYes, "true");
		
		compressedIntermediateYes.onChange(() -> {settingsBean.setShowCompressedIntermediate(true);});
		compressedIntermediateNo.onChange(() -> {settingsBean.setShowCompressedIntermediate(false);});
		SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_COMPRESSED_INTERMEDIATE, compressedIntermediateNo, compressedIntermediateYes, "true");
	}

	/**
	 * Passes the bean's current values; nothing is read back from the buttons at this point.
	 */
	@Override
	protected void writeProperties() {
		writeValuesOnSettings(settingsBean);
	}
	
}
