/*
 * Runs Updater against the update area that HostStandIns serves. The installed program is 1.0.0,
 * and the served version is set to 1.1.0 by a system property before any test starts. The first
 * test checks version detection and a full download with its progress counts. The second rewrites
 * the served update.conf to name a copied area, updates that file's SHA-256 line in update.info,
 * and expects the files to be fetched in one pass. The third uses UpdaterPanel with the FORCED
 * kind served, closes its question without an answer, and then polls for the applyUpdate marker.
 * Each test starts its own hosts in a fresh folder and points the base folder at theirs.
 */
package zalmeno.crypto.gui.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HostStandIns;

/**
 * The software updater against the update area of the host stand-ins, serving version 1.1.0 while
 * the installed program is 1.0.0: the newer version is found (and not when the program is already
 * 1.1.0), then downloaded with progress into the update folder, marked to be applied; an
 * update.conf naming a new area is followed there; a FORCED update's question, closed without an
 * answer, still downloads it.
 */
class UpdaterTest {

	/**
	 * JUnit gives each test method its own empty folder, so the hosts and work folders never carry
	 * over between tests.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void hostsServe110() {
		for (String port : new String[] { "stubs.tsaPort", "stubs.rsPort", "stubs.filesPort", "stubs.ldapPort" }) {
			System.setProperty(port, "0");
		}
		// Set once for the whole class, so each test's hosts serve 1.1.0.
		System.setProperty("stubs.updateVersion", "1.1.0");
	}

	@Test
	void newerVersionIsFoundAndDownloaded() throws Exception {
		try (HostStandIns hosts = HostStandIns.start(dir.resolve("hosts").toFile())) {
			System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().getPath());
			System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
			ClientProperties properties = ClientProperties.load();
			// Built from the installed version, the apps and updater URLs from the settings the
			// hosts wrote, and the local apps folder under their base folder.
			Updater updater = new Updater("1.0.0", properties.get(ServerProperties.UPDATER_APPS_URL),
					properties.get(ServerProperties.UPDATER_UPDATER_URL), new File(hosts.baseFolder(), "apps").getPath(), null);

			assertTrue(updater.canUpdate());
			// The given version is compared with the served one: 1.0.0 against 1.1.0 gives
			// STANDARD, and 1.1.0 against itself gives NO.
			assertEquals(Updater.Update.STANDARD, updater.haveNewVersion("1.0.0"));
			assertEquals("1.1.0", updater.getStableVersion());
			assertEquals(Updater.Update.NO, updater.haveNewVersion("1.1.0"));

			Indicator files = new Indicator();
			Indicator bytes = new Indicator();
			// One indicator counts files and the other counts bytes; null is passed as the last
			// argument.
			assertTrue(updater.downloadUpdate(files, bytes, null));
			File download = new File(hosts.baseFolder(), "update");
			// version.info holds "version:kind", here "1.1.0:STANDARD".
			assertEquals("1.1.0:STANDARD", Files.readString(new File(download, "version.info").toPath()).trim());
			assertTrue(new File(download, "update.info").isFile() && new File(download, "applyUpdate").isFile());
			// Two files, both counted through, and the byte count reached its maximum.
			assertTrue(files.max == 2 && files.value == 2 && bytes.max > 0 && bytes.value == bytes.max);
		}
	}

	@Test
	void updateConfNamingANewAreaDownloadsFromItOnce() throws Exception {
		try (HostStandIns hosts = HostStandIns.start(dir.resolve("hosts").toFile())) {
			System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().getPath());
			System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
			ClientProperties properties = ClientProperties.load();
			// The served update.conf moves the apps to a copy of the area at /update/next/apps.
			Path area = dir.resolve("hosts/www/update");
			try (Stream<Path> walk = Files.walk(area.resolve("apps"))) {
				for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
					// Each file under apps is copied to the same relative path under next;
					// relativize against the area keeps the "apps/" prefix, so apps/x becomes
					// next/apps/x.
					Files.createDirectories(area.resolve("next").resolve(area.relativize(p)).getParent());
					Files.copy(p, area.resolve("next").resolve(area.relativize(p)));
				}
			}
			String conf = Files.readString(area.resolve("apps/update.conf")).replace("/update/apps", "/update/next/apps");
			Files.writeString(area.resolve("apps/update.conf"), conf);
			// update.info lists a hash per file, so the rewritten conf needs its new SHA-256,
			// written as lowercase hex of its UTF-8 bytes.
			String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(conf.getBytes(StandardCharsets.UTF_8)));
			Path info = area.resolve("apps/update.info");
			// In multiline mode, only the line of the form "<hash>:update.conf" is replaced; the
			// lines for the other files stay as they are.
			Files.writeString(info, Files.readString(info).replaceAll("(?m)^\\w+:update\\.conf$", hash + ":update.conf"));

			Updater updater = new Updater("1.0.0", properties.get(ServerProperties.UPDATER_APPS_URL),
					properties.get(ServerProperties.UPDATER_UPDATER_URL), new File(hosts.baseFolder(), "apps").getPath(), null);
			assertTrue(updater.canUpdate());
			Indicator files = new Indicator();
			assertTrue(updater.downloadUpdate(files, new Indicator(), null));
			// runs counts setMaximum calls, so a value of 1 means the file pass ran once, even
			// though the update.conf sends the updater to the new area.
			assertEquals(1, files.runs, "the new area's files are downloaded once");
			assertTrue(new File(hosts.baseFolder(), "update/applyUpdate").isFile());
		}
	}

	@Test
	void forcedUpdateQuestionClosedStillDownloads() throws Exception {
		// Set before the hosts start, so they serve a FORCED update; it is cleared in finally so
		// the other tests see the standard kind.
		System.setProperty("stubs.updateKind", "FORCED");
		try (HostStandIns hosts = HostStandIns.start(dir.resolve("hosts").toFile())) {
			System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().getPath());
			System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
			ThemeURLStreamHandler.register();
			ClientProperties properties = ClientProperties.load();
			UpdaterPanel panel = new UpdaterPanel(new Updater("1.0.0", properties.get(ServerProperties.UPDATER_APPS_URL),
					properties.get(ServerProperties.UPDATER_UPDATER_URL), new File(hosts.baseFolder(), "apps").getPath(), null), "1.0.0");
			// check reports the kind of update the hosts serve.
			assertEquals(Updater.Update.FORCED, panel.check());

			CountDownLatch loaded = new CountDownLatch(1);
			// A plain main.html page supplies the overlay element the question is shown in; the
			// latch opens when the page has loaded.
			BaseController page = new BaseController("/zalmeno/crypto/gui/main.html", null) {
				@Override
				protected void documentOnLoad() {
					loaded.countDown();
				}
			};
			View view = new ViewBuilder(page).build();
			view.show();
			assertTrue(loaded.await(60, TimeUnit.SECONDS));
			panel.ask(view, CGController.OVERLAY_ID, Updater.Update.FORCED);
			// Clicks the element whose id ends in _exit inside the question alert, which closes it
			// without either answer.
			view.execute("document.querySelector('#updater_question_alert [id$=_exit]').click();");

			File applyUpdate = new File(hosts.baseFolder(), "update/applyUpdate");
			// The download finishes after the click returns, so the marker file is polled for up
			// to about 30 seconds.
			for (int i = 0; i < 300 && !applyUpdate.isFile(); i++) {
				Thread.sleep(100);
			}
			assertTrue(applyUpdate.isFile(), "downloaded");
			view.close();
		} finally {
			System.clearProperty("stubs.updateKind");
		}
	}

	/**
	 * Records the last maximum and value it was given, and counts setMaximum calls in runs; the
	 * minimum is ignored.
	 */
	private static final class Indicator implements ProgressIndicator {
		int max;
		int value;
		int runs;

		@Override
		public void setMaximum(int max) {
			this.max = max;
			runs++;
		}

		@Override
		public void setMinimum(int min) {
		}

		@Override
		public void setValue(int value) {
			this.value = value;
		}
	}
}
