/*
 * Builds the general settings boxes for language, opening the output folder, the default output
 * folder and the time zone. A static block loads the time zone list from a JSON resource once for
 * the class. The constructor builds each box under the parent, preselects the language radio from
 * stored or JVM values, and attaches handlers that write each choice with USER priority. It then
 * fills the time zone combo box and selects an entry. Language changes always show the notice.
 * Time zone changes show it only after setChangedAutomatically(false), because the flag starts
 * true.
 */
package zalmeno.crypto.gui.form.settings;

import com.google.gson.Gson;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import it.actalis.ellips.capi.core.msg.LanguagesCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.TimeZone;

public class SettingsGeneralPanel extends SettingsPanel {
	
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
	/**
	 * Shared by every instance; it is filled only by the static block below and read by the combo
	 * box handler and by fillTimezoneList.
	 */
	private static SettingsTimezoneList timezoneList;
	static {
		Gson gson = new Gson();
		// The resource is read from the classpath inside try-with-resources, so the stream is
		// closed whether or not parsing succeeds.
		try (InputStream inputStream = SettingsGeneralPanel.class.getResourceAsStream("/zalmeno/crypto/gui/form/settings/timezones.json")) {
			timezoneList = gson.fromJson(gson.newJsonReader(new InputStreamReader(inputStream)), SettingsTimezoneList.class);
		} catch (IOException e) {
			// An unchecked exception can leave a static initializer, but then the class fails to
			// initialise and no panel can be built.
			throw new UncheckedIOException(e);
		}
	}

	private DivContainer languageContainer;
	private DivContainer languageHeader;
	private CGRadioButton italianRadio;
	private CGRadioButton englishRadio;
	private DivContainer outputFolderContainer;
	private DivContainer outputFolderHeader;
	private CGRadioButton outputFolderNoRadio;
	private CGRadioButton outputFolderYesRadio;
	private DivContainer defaultOutputFolderContainer;
	private DivContainer defaultOutputFolderHeader;
	private CGRadioButton defaultOutputFolderDefaultRadio;
	private CGRadioButton defaultOutputFolderSameRadio;
	private DivContainer timezoneContainer;
	private DivContainer timezoneHeader;
	private CGComboBox timezoneComboBox;
	/**
	 * Because this starts true, time zone changes made before setChangedAutomatically(false) do
	 * not show the notice.
	 */
	private boolean changedAutomatically = true;
	private final DivContainer notice;


    /**
     * Affects only the combo box handler: after a call with false, each later time zone change
     * shows the notice.
     */
    public void setChangedAutomatically(boolean changedAutomatically) {
        this.changedAutomatically = changedAutomatically;
    }

    public SettingsGeneralPanel(DOMElement parent, View view, DivContainer notice) {
		super(parent, view);
		
		// Generali -> Lingua
		languageContainer = new DivContainer("settings_generali_language_container", this.parent, this.view);
		languageContainer.addClass("settings_genericdiv_width");
		
		languageHeader = new DivContainer("settings_generali_output_language_header", languageContainer, view);
		languageHeader.setInnerHTML(i18n.get("settings_general_language"));
		languageHeader.addClass("settings_box_header");
		
		italianRadio = new CGRadioButton("settings_generali_language_radio_button_italian", languageContainer, view, i18n.get("settings_general_language_it"), "settings_generali_language_radio_button");
		italianRadio.addClass("settings_radio_buttons");
		
		englishRadio = new CGRadioButton("settings_generali_language_radio_button_english", languageContainer, view, i18n.get("settings_general_language_en"), "settings_generali_language_radio_button");
		englishRadio.addClass("settings_radio_buttons");
		//Fine Generali -> Lingua
			
		//Generali -> Apertura Cartella
		outputFolderContainer = new DivContainer("settings_generali_output_folder_container", this.parent, this.view);
		
		outputFolderHeader = new DivContainer("settings_generali_output_folder_header", outputFolderContainer, view);
		outputFolderHeader.setInnerHTML(i18n.get("settings_general_open_folder"));
		outputFolderHeader.addClass("settings_box_header");
		
		outputFolderYesRadio = new CGRadioButton("settings_generali_output_folder_radio_button_true",outputFolderContainer, view, i18n.get("settings_general_open_folder_yes"), "settings_generali_output_folder_radio_button");
		outputFolderYesRadio.addClass("settings_radio_buttons");
		
		outputFolderNoRadio = new CGRadioButton("settings_generali_output_folder_radio_button_false",outputFolderContainer, view, i18n.get("settings_general_open_folder_no"), "settings_generali_output_folder_radio_button");
		outputFolderNoRadio.addClass("settings_radio_buttons");
		//Fine Generali -> Apertura Cartella

		//Firma -> Directory di Output - default
		defaultOutputFolderContainer = new DivContainer("settings_firma_default_output_folder_container", this.parent, this.view);
		defaultOutputFolderContainer.addClass("settings_firma_default_output_folder_container");

		defaultOutputFolderHeader = new DivContainer("settings_firma_default_output_folder_header", defaultOutputFolderContainer, view);
		defaultOutputFolderHeader.setInnerHTML(i18n.get("settings_signature_output_default"));
		defaultOutputFolderHeader.addClass("settings_box_header");

		defaultOutputFolderDefaultRadio = new CGRadioButton("settings_firma_default_output_folder_radio_button_default",defaultOutputFolderContainer, view, i18n.get("settings_signature_output_default_select"), "settings_firma_default_output_folder_radio_button");
		defaultOutputFolderDefaultRadio.addClass("settings_radio_buttons");

		defaultOutputFolderSameRadio = new CGRadioButton("settings_firma_default_output_folder_radio_button_same",defaultOutputFolderContainer, view, i18n.get("settings_signature_output_default_same"), "settings_firma_default_output_folder_radio_button");
		defaultOutputFolderSameRadio.addClass("settings_radio_buttons");
		// Fine Firma -> Directory di Output - default

		//Generali -> Imposta Fuso Orario
		timezoneContainer = new DivContainer("settings_generali_timezone_container", this.parent, this.view);
		timezoneContainer.addClass("settings_generali_timezone_container");
		
		timezoneHeader = new DivContainer("settings_generali_timezone_header", timezoneContainer, view);
		timezoneHeader.setInnerHTML(i18n.get("settings_general_timezone"));
		timezoneHeader.addClass("settings_box_header");
		
		timezoneComboBox = new CGComboBox<>("settings_generali_timezone_combobox", timezoneContainer, view, parent.getId(), "cg-combobox-items-UTC");
		timezoneComboBox.addComboBoxClass("settings_generali_timezone_combobox");
		//Fine Generali -> Imposta Fuso Orario

		italianRadio.onChange(() -> {
			ClientProperties.getInstance().set(UserProperties.LANGUAGE, LanguagesCode.IT.name(), ClientProperties.Priority.USER);
			notice.setVisible(true);
		});

		englishRadio.onChange(() -> {
			ClientProperties.getInstance().set(UserProperties.LANGUAGE, LanguagesCode.EN.name(), ClientProperties.Priority.USER);
			notice.setVisible(true);
		});

		// With no stored language, the JVM's user.language and user.country pick the radio. "en"
		// with "US" or "GB" gives English; anything else, such as "en_AU", or "en_null" when the
		// country is missing, gives Italian.
		if (ClientProperties.getInstance().get(UserProperties.LANGUAGE, "").isEmpty()) {
			String country = System.getProperty("user.country");
			String language = System.getProperty("user.language");
			String locale = language + "_" + country;
			
			if (locale.equals("en_US") || locale.equals("en_GB")) {
				englishRadio.check(false);
			} else {
				italianRadio.check(false);
			}
		} else {
			// The stored value is upper-cased before comparing, so "it" and "IT" both select
			// Italian; any other non-empty value selects English.
			if (LanguagesCode.IT.name().equals(ClientProperties.getInstance().get(UserProperties.LANGUAGE, LanguagesCode.IT.name()).toUpperCase())) {
				italianRadio.check(false);
			} else {
				englishRadio.check(false);
			}
		}

		// The open-folder choices store "true" or "false" under OPEN_FOLDER_BEHAVIOR. Their
		// SettingsUtils call comes later, after the combo box handler.
		outputFolderYesRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.OPEN_FOLDER_BEHAVIOR, "true", ClientProperties.Priority.USER));
		outputFolderNoRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.OPEN_FOLDER_BEHAVIOR, "false", ClientProperties.Priority.USER));

		// The mapping is inverted: the default-folder radio stores "false" and the same-folder
		// radio stores "true" for OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER.
		defaultOutputFolderDefaultRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false", ClientProperties.Priority.USER));
		defaultOutputFolderSameRadio.onChange(() -> ClientProperties.getInstance().set(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "true", ClientProperties.Priority.USER));

		// As in the other panels, the radio that stores "false" is passed first and the one that
		// stores "true" second.
		SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, defaultOutputFolderDefaultRadio, defaultOutputFolderSameRadio, "true");

		timezoneComboBox.onChange(() -> {
			// The selection is matched against descriptions, because fillTimezoneList passes each
			// entry's description as both of the first two addOption arguments.
			String selectedValue = timezoneComboBox.getSelectedValue().toString();
			
			// Linear search: the first entry with an equal description wins, and if none matches,
			// nothing is stored.
			for (SettingsTimezoneBean timezone : timezoneList.getTimezoneList()) {
				if (timezone.getDescription().equals(selectedValue)) {
					ClientProperties.getInstance().set(UserProperties.TIME_ZONE, timezone.getUtc(), ClientProperties.Priority.USER);
					break;
				}
			}
			if(!changedAutomatically){
                notice.setVisible(true);
            }
		});

		// Placed after the combo box wiring, but it keeps the same false-radio-first order.
		SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.OPEN_FOLDER_BEHAVIOR, outputFolderNoRadio, outputFolderYesRadio, "true");

		// Runs after the combo box handler is attached, so any change event raised while filling
		// reaches that handler while changedAutomatically is still true.
		fillTimezoneList();
		// Set last; the handlers above refer to the constructor parameter instead.
		this.notice = notice;
	}

	/**
	 * Adds one option per list entry and selects the entry whose whole-hour offset matches the
	 * chosen time zone.
	 */
	private void fillTimezoneList() {
		String actualTz = ClientProperties.getInstance().get(UserProperties.TIME_ZONE, "");
		int tzValue;

		// A stored value is used only if it starts with "GMT". Otherwise the first list entry's
		// UTC string is stored with USER priority, and the offset to match comes from the JVM's
		// default time zone.
		if (actualTz.isEmpty() || !actualTz.startsWith("GMT")) {
			// The raw offset is in milliseconds, excludes daylight saving, and integer division
			// drops partial hours: 3600000 gives 1, -18000000 gives -5, and 19800000 gives 5.
			tzValue = TimeZone.getDefault().getRawOffset()/3600000;
			actualTz = timezoneList.getTimezoneList().get(0).getUtc();
			ClientProperties.getInstance().set(UserProperties.TIME_ZONE, actualTz, ClientProperties.Priority.USER);
		} else {
			// TimeZone.getTimeZone accepts ids such as "GMT+02:00". An id it cannot parse yields
			// GMT, which gives an offset of 0.
			tzValue = TimeZone.getTimeZone(actualTz).getRawOffset()/3600000;
		}
		
		String actualTimezone = "";
		int timezoneIndex = 0;

		// Options get the ids timezone_0, timezone_1 and so on, in list order.
		for (SettingsTimezoneBean timezone : timezoneList.getTimezoneList()) {
			String id = "timezone_" + timezoneIndex;
			timezoneComboBox.addOption(timezone.getDescription(), timezone.getDescription(), id, "cg-combobox-items-with-bottom-UTC");
			timezoneIndex++;

			// There is no break, so when several entries share the offset the last one is
			// selected; when none matches, actualTimezone stays empty.
			if (timezone.getValue() == tzValue) {
				actualTimezone = timezone.getDescription();
			}
		}

		timezoneComboBox.setSelected(actualTimezone);
	}

}
