/*
 * Runs CryptoGuiApp.boot without a window, then a full main-window session against local hosts
 * from HostStandIns. Boot reads the work folder, settings file and base folder from system
 * properties, so each test sets the ones it needs, and clear() drops the work-folder and
 * settings-file properties after all tests. The first test checks what boot prepares and that a
 * second boot stops at the single-instance lock. The second drives the update dialog through page
 * script, then waits for the updater's log and checks that the lock was freed.
 */
package zalmeno.crypto.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.form.proxy.CryptoGuiProxyAuthenticator;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;

import it.arubapec.ca.utils.LockApplication;

import zalmeno.desktop.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HostStandIns;

/**
 * The start's steps 1-7 (no window): settings from the work folder and the installation file, the
 * theme: URLs, the single-instance lock, the proxy authenticator on the network configuration and
 * the validator loading; the exit clean-up of a session that opened no PDF.
 */
class CryptoGuiAppTest {

	/**
	 * Runs once after both tests, so later classes in the same JVM do not inherit this work folder
	 * or settings file.
	 */
	@AfterAll
	static void clear() throws Exception {
		System.clearProperty(ClientProperties.WORK_FOLDER_PROPERTY);
		System.clearProperty(ClientProperties.SETTINGS_FILE_PROPERTY);
	}

	@Test
	void bootPreparesEverythingTheWindowNeeds() throws Exception {
		Path work = Files.createTempDirectory("cg-boot");
		Path settings = work.resolve("install.properties");
		// The settings file holds one TSA address, which the TSA_SERVER_ADDRESS assertion reads
		// back after boot.
		Files.writeString(settings, "TSA_SERVER_ADDRESS=http://127.0.0.1:1/tsa\n");
		System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, work.toString());
		System.setProperty(ClientProperties.SETTINGS_FILE_PROPERTY, settings.toString());
		// The test run keeps logging to the console (the start only sets what is not set yet).
		for (String[] logging : new String[][] { { "logFile", "System.err" }, { "defaultLogLevel", "info" } }) {
			String key = "org.slf4j.simpleLogger." + logging[0];
			// Writes back any value already set; only an unset key gets the default, e.g. an unset
			// logFile becomes System.err.
			System.setProperty(key, System.getProperty(key, logging[1]));
		}

		// Boot takes the single-instance lock in the work folder and keeps it, which the lock
		// checks below depend on.
		CryptoGuiApp.boot();

		ClientProperties properties = ClientProperties.getInstance();
		// Compared with the absolute path, so boot must store the folder resolved to an absolute
		// path.
		assertEquals(work.toFile().getAbsolutePath(), properties.get(AppProperties.WORK_FOLDER));
		assertEquals("http://127.0.0.1:1/tsa", properties.get(ServerProperties.TSA_SERVER_ADDRESS));
		// Reading the theme: URL works only after boot registered its handler; one byte shows the
		// resource exists and is not empty.
		try (InputStream in = new URL("theme:theme.css").openStream()) {
			assertTrue(in.read() >= 0);
		}
		assertTrue(properties.getNetworkConfig().getProxyauthenticator() instanceof CryptoGuiProxyAuthenticator);
		String lock = new File(work.toFile(), CryptoGuiApp.LOCK_FILE_NAME).getAbsolutePath();
		// LockApplication.lock returns false while the booted instance holds the lock file.
		assertFalse(LockApplication.lock(lock), "the running instance holds the lock");
		assertNotNull(ValidationFacade.getValidatorConfig());

		// A second start with the same work folder stops at the lock.
		assertThrows(IllegalStateException.class, CryptoGuiApp::boot);
		// Frees the lock so no holder remains for the rest of the JVM run.
		LockApplication.releaseLock(lock);
	}

	@Test
	void closingWithNoPdfOpenedReleasesTheLockAndLaunchesTheDownloadedUpdate(@TempDir Path dir) throws Exception {
		// Port 0 asks for system-chosen free ports, as binding to port 0 does.
		for (String port : new String[] { "stubs.tsaPort", "stubs.rsPort", "stubs.filesPort", "stubs.ldapPort" }) {
			System.setProperty(port, "0");
		}
		// Higher than the 1.0.0 the window is created with, so the update question appears.
		System.setProperty("stubs.updateVersion", "1.1.0");
		try (HostStandIns hosts = HostStandIns.start(dir.resolve("hosts").toFile())) {
			System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().getPath());
			System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
			// Cleared so boot does not pick up a settings file left by the other test.
			System.clearProperty(ClientProperties.SETTINGS_FILE_PROPERTY);
			System.setProperty("updater.logDir", dir.resolve("logs").toString());
			// Boot runs again in a different work folder, so its lock is a different file from the
			// first test's.
			CryptoGuiApp.boot();

			// The main window as main() opens it; the update question: Scarica, then Chiudi ora.
			CompletableFuture<View> shown = new CompletableFuture<>();
			// documentOnLoad is overridden only to learn when the page is ready; completing the
			// future hands the view to the test thread.
			MainWindowController window = new MainWindowController("1.0.0", "1") {
				@Override
				public void documentOnLoad() {
					super.documentOnLoad();
					shown.complete(view);
				}
			};
			// cleanUp on close is what the assertions below check: lock released and updater
			// launched.
			window.onClose(CryptoGuiApp::cleanUp);
			window.open();
			// Every 100 ms the script looks for the first button id; once found it clicks it and
			// shift moves to the next id, and the timer stops after both buttons are clicked.
			shown.get(60, TimeUnit.SECONDS).execute("var ids = ['updater_question_alertPrimaryBtn', 'updater_done_alertPrimaryBtn'];"
					+ "var t = setInterval(function() { var b = document.getElementById(ids[0]);"
					+ " if (b) { ids.shift(); b.click(); if (!ids.length) clearInterval(t); } }, 100);");

			File updaterLog = dir.resolve("logs/updater_updater.log").toFile();
			// Up to 600 polls of 100 ms, about 60 s, for the updater to write its log.
			for (int i = 0; i < 600 && !updaterLog.isFile(); i++) {
				Thread.sleep(100);
			}
			assertTrue(updaterLog.isFile(), "the updater is launched");
			// The log must name the update folder under the hosts' base folder by canonical path.
			assertTrue(Files.readString(updaterLog.toPath()).contains("from '" + new File(hosts.baseFolder(), "update").getCanonicalPath()));
			String lock = dir.resolve("work").resolve(CryptoGuiApp.LOCK_FILE_NAME).toFile().getAbsolutePath();
			// Taking the lock succeeds only if cleanUp released it; it is then released again to
			// leave no holder.
			assertTrue(LockApplication.lock(lock), "the lock is released");
			LockApplication.releaseLock(lock);
		} finally {
			// Cleared in finally so a failed run does not keep offering the update to later tests.
			System.clearProperty("stubs.updateVersion");
		}
	}
}
