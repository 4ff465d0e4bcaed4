/*
 * Loads settings from a fresh temporary folder and reads one key under the default language, then
 * again after LANGUAGE is set to EN at USER priority. The text is expected to change without a new
 * I18N instance. It also checks that an argument fills the text's placeholder, and that a key
 * missing from the bundle, or a bundle that does not exist, comes back as ->key<- with any
 * arguments ignored.
 */
package zalmeno.crypto.gui.service.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Texts follow UserProperties.LANGUAGE (Italian by default); a missing key shows as ->key<-. */
class I18NTest {

	/**
	 * Base name of the bundle the theme's texts are looked up in.
	 */
	private static final String THEME = "zalmeno/crypto/gui/theme/i18n/i18n";

	@AfterAll
	static void clear() {
		System.clearProperty(ClientProperties.WORK_FOLDER_PROPERTY);
		System.clearProperty(ClientProperties.BASE_FOLDER_PROPERTY);
	}

	@Test
	void languageAndFallback() throws Exception {
		String folder = Files.createTempDirectory("cg-i18n").toString();
		System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, folder);
		System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, folder);
		ClientProperties properties = ClientProperties.load();
		I18N i18n = I18N.getInstance(THEME);

		String italian = i18n.get("menu_settings");
		// Set after the I18N instance exists, so get must read the language on each call.
		properties.set(UserProperties.LANGUAGE, "EN", ClientProperties.Priority.USER);
		String english = i18n.get("menu_settings");
		assertNotEquals(italian, english);
		assertEquals("Settings", english);
		// The argument 20 is formatted into the text, giving "... 20 years".
		assertEquals("Information retention period: 20 years", i18n.get("certificate_details_form_details_qc_retention", 20));

		assertEquals("->no_such_key<-", i18n.get("no_such_key"));
		// Arguments are ignored for a missing key, so the result matches the call without
		// arguments.
		assertEquals("->no_such_key<-", i18n.get("no_such_key", 3, "x"));
		assertEquals("->x<-", I18N.getInstance("no/such/bundle").get("x"));
	}
}
