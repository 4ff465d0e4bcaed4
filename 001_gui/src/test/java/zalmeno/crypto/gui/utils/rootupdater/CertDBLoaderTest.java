/*
 * Starts HostStandIns, loads the settings they write, and runs CertDBLoader.update against
 * ROOT_LIST_URL into a CertDb file that starts with no trust anchors. Listeners record every step
 * ratio and entry line that RootUpdaterModel publishes. A wrong basic-auth password is then set at
 * USER priority, and a second run with a fresh model must fail and leave close false. The file
 * must still hold the single root from the first run.
 */
package zalmeno.crypto.gui.utils.rootupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.model.RootUpdaterModel;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.tsl.CertDb;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HostStandIns;

/**
 * The root update: CertDBLoader fills an empty CertDb from the trusted-root list of the host
 * stand-ins (URL and basic auth from the settings they write) and RootUpdaterModel receives one
 * line per root and the progress up to 1.0; with a wrong password the CertDb stays as it was.
 */
class CertDBLoaderTest {

	@TempDir
	Path dir;

	@Test
	void updateFillsTheCertDbFromTheList() throws Exception {
		// Each service's port property is set before HostStandIns.start.
		for (String port : new String[] { "stubs.tsaPort", "stubs.rsPort", "stubs.filesPort", "stubs.ldapPort" }) {
			System.setProperty(port, "0");
		}
		try (HostStandIns hosts = HostStandIns.start(dir.resolve("hosts").toFile())) {
			System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().getPath());
			System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
			ClientProperties properties = ClientProperties.load();
			String url = properties.get(ServerProperties.ROOT_LIST_URL);
			File file = dir.resolve("certdb.pem").toFile();
			CertDb certDb = new CertDb(file);
			// The file does not exist yet, and the loaded CertDb has no trust anchors, as the next
			// line checks.
			certDb.load();
			assertTrue(certDb.getTrustAnchors().isEmpty());

			RootUpdaterModel model = new RootUpdaterModel();
			List<Double> progress = new ArrayList<>();
			List<String> lines = new ArrayList<>();
			// Each value is appended in order, so the last entry of progress is the final ratio
			// and must be 1.0.
			model.getStepRatio().addListener(new ObservableListener<Double>() {
				@Override
				protected void run(Double value) {
					progress.add(value);
				}
			});
			model.getEntry().addListener(new ObservableListener<String>() {
				@Override
				protected void run(String line) {
					lines.add(line);
				}
			});

			assertTrue(new CertDBLoader(file).update(url, model));
			assertEquals(1.0, progress.get(progress.size() - 1));
			assertEquals(1, lines.size());
			// One line for the one root, beginning with its subject name as getName gives it.
			assertTrue(lines.get(0).startsWith(hosts.pki.root.getSubjectX500Principal().getName()));
			assertTrue(model.getShow().getValue() && model.getClose().getValue());
			// The CertDb is loaded again from the file to see what update wrote there.
			certDb.load();
			assertEquals(List.of(hosts.pki.root), certDb.getTrustAnchors());

			// Set on the same settings after the first run; the second update fails, so the loader
			// reads the password when it runs.
			properties.set(ServerProperties.UPDATER_BASIC_AUTH_PSW, "wrong", ClientProperties.Priority.USER);
			RootUpdaterModel refused = new RootUpdaterModel();
			assertFalse(new CertDBLoader(file).update(url, refused));
			assertFalse(refused.getClose().getValue());
			certDb.load();
			// The refused run left the file as it was: the root from the first run is still the
			// only anchor.
			assertEquals(List.of(hosts.pki.root), certDb.getTrustAnchors());
		}
	}
}
