/*
 * Writes an installation settings file into one temporary folder, points ClientProperties at it
 * and at a separate work folder, then layers USER values over the file. After saving it reloads
 * from disk and removes the layers one at a time. The checks show USER winning over FILE, the
 * saved user file holding no FILE entries, the network configuration following the current proxy
 * mode, and the default argument of get applying once neither layer has the key.
 */
package zalmeno.crypto.gui.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Settings persistence: USER values win over the installation file's, save writes only the USER
 * layer, and a reload gives back what was saved (also in the network configuration).
 */
class ClientPropertiesTest {

	/**
	 * Keeps the temporary folders from leaking into later tests that read ClientProperties.
	 */
	@AfterAll
	static void clear() {
		System.clearProperty(ClientProperties.WORK_FOLDER_PROPERTY);
		System.clearProperty(ClientProperties.BASE_FOLDER_PROPERTY);
	}

	@Test
	void userValuesOverrideTheFileAndSurviveAReload() throws Exception {
		Path work = Files.createTempDirectory("cg-work");
		Path base = Files.createTempDirectory("cg-base");
		// The FILE layer: a TSA address, and PROXY_LDAP_MODE noProxy, under which isSameProxy is
		// false, as the first assert checks.
		Files.writeString(base.resolve(ClientProperties.SETTINGS_FILE_NAME),
				"TSA_SERVER_ADDRESS=http://file/tsa\nPROXY_LDAP_MODE=noProxy\n");
		System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, work.toString());
		System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, base.toString());

		ClientProperties properties = ClientProperties.load();
		assertFalse(properties.getNetworkConfig().isSameProxy());
		properties.set(ServerProperties.TSA_SERVER_ADDRESS, "http://user/tsa", ClientProperties.Priority.USER);
		properties.set(UserProperties.LANGUAGE, "EN", ClientProperties.Priority.USER);
		// After this, getNetworkConfig reports isSameProxy true, so the configuration is derived
		// from the current value and not the one loaded.
		properties.set(NetworkProperties.PROXY_LDAP_MODE, "generic", ClientProperties.Priority.USER);
		assertEquals("http://user/tsa", properties.get(ServerProperties.TSA_SERVER_ADDRESS));
		assertTrue(properties.getNetworkConfig().isSameProxy());
		properties.save();

		// A fresh load reads both folders again, so the values below must have come through save.
		ClientProperties reloaded = ClientProperties.load();
		assertEquals("EN", reloaded.get(UserProperties.LANGUAGE));
		assertEquals("http://user/tsa", reloaded.get(ServerProperties.TSA_SERVER_ADDRESS));
		assertTrue(reloaded.getNetworkConfig().isSameProxy());
		String userFile = Files.readString(work.resolve(ClientProperties.USER_FILE_NAME));
		// Properties files escape ':' as "\:", so the FILE address would appear as
		// "http\://file/tsa"; neither it nor a WORK_FOLDER key may be in the user file.
		assertFalse(userFile.contains("http\\://file/tsa") || userFile.contains("WORK_FOLDER"), userFile);

		// Removing the USER value uncovers the FILE value; removing that as well leaves no value,
		// so the two-argument get returns its default "none".
		reloaded.remove(ServerProperties.TSA_SERVER_ADDRESS, ClientProperties.Priority.USER);
		assertEquals("http://file/tsa", reloaded.get(ServerProperties.TSA_SERVER_ADDRESS));
		reloaded.remove(ServerProperties.TSA_SERVER_ADDRESS, ClientProperties.Priority.FILE);
		assertEquals("none", reloaded.get(ServerProperties.TSA_SERVER_ADDRESS, "none"));
		// The built-in default for the output folder comes from the FILE layer.
		assertEquals("true", reloaded.get(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER));
	}
}
