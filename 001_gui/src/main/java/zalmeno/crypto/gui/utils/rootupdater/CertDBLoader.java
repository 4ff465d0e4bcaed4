package zalmeno.crypto.gui.utils.rootupdater;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.tsl.CertDb;

import it.actalis.ellips.capi.certdb.CertDBException;
import it.actalis.ellips.capi.http.arubautils.URLCredentials;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.tsl.rootupdater.RootUpdaterGUI;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Loads the local certificate database (CertDb: the trusted root certificates, file
 * {@value #CERTDB_FILE_NAME} in the work folder) and rebuilds it when it is found corrupted. The
 * application holds one loader; {@link #getCertDb()} hands its CertDb to the validator
 * configuration and to the signing options. Updating the roots from the trusted-root list of the
 * root updater goes through the same CertDb ({@code CertDb.save}), so the running validator sees
 * the new roots at once.
 */
public class CertDBLoader {

	public static final String CERTDB_FILE_NAME = "certdb.pem";

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	private static CertDb current;

	private final CertDb certDb;

	/**
	 * The loader of {@value #CERTDB_FILE_NAME} in AppProperties.WORK_FOLDER.
	 */
	public CertDBLoader() {
		this(defaultFile());
	}

	/**
	 * The loader of the given file; it becomes the application's CertDb.
	 */
	public CertDBLoader(File certDbFile) {
		this.certDb = new CertDb(certDbFile);
		synchronized (CertDBLoader.class) {
			current = certDb;
		}
	}

	private static File defaultFile() {
		String workFolder = ClientProperties.getInstance().get(AppProperties.WORK_FOLDER, "");
		// new File("", name) would name a file in the file-system root
		return workFolder.isEmpty() ? new File(CERTDB_FILE_NAME) : new File(workFolder, CERTDB_FILE_NAME);
	}

	/**
	 * The CertDb of the last loader created (the default one if none was): the trust store the
	 * validator and the signing options use.
	 */
	public static synchronized CertDb getCertDb() {
		if (current == null) {
			new CertDBLoader();
		}
		return current;
	}

	/**
	 * Called when the validator could not read the CertDb. If the file still does not load, it is
	 * kept aside as "<name>.corrupted" and replaced with an empty CertDb (no trusted root until the
	 * next root update). Only unchecked exceptions leave this method.
	 */
	public void reloadOnCorrupted() {
		try {
			certDb.load();
			return;
		} catch (CertDBException e) {
			logger.error("CertDb " + certDb.getFile() + " is corrupted, rebuilding it", e.getCause() != null ? e.getCause() : e);
		}
		try {
			File file = certDb.getFile();
			if (file.exists()) {
				Files.move(file.toPath(), new File(file.getPath() + ".corrupted").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			certDb.save(Collections.emptyList());
		} catch (Exception e) {
			throw new IllegalStateException("cannot rebuild the CertDb " + certDb.getFile(), e);
		}
	}

	/**
	 * Replaces the content of the CertDb with the trusted-root list at url (a PEM bundle of
	 * certificates, fetched with the network configuration and the UPDATER_BASIC_AUTH_*
	 * credentials), reporting to gui: shown with a title, a status, one detail line per root, the
	 * progress up to 1.0 and, once the CertDb is saved, closed. On failure the status tells why,
	 * the CertDb stays as it was and gui is not closed.
	 *
	 * @return true when the CertDb was updated
	 */
	public boolean update(String url, RootUpdaterGUI gui) {
		gui.showGUI();
		gui.updateTitle(i18n.get("root_updater__message_title"));
		gui.updateStatus(i18n.get("root_updater__status_download"));
		gui.updateProgress(0.0);
		try {
			ClientProperties properties = ClientProperties.getInstance();
			URLCredentials credentials = new URLCredentials(properties.get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""),
					properties.get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
			Collection<? extends Certificate> list;
			try (InputStream in = new UrlClient(properties.getNetworkConfig()).getInputStream(new URL(url), credentials)) {
				list = CertificateFactory.getInstance("X.509").generateCertificates(in);
			}
			if (list.isEmpty()) {
				throw new IOException("no certificate in the list");
			}
			gui.updateProgress(0.2);
			List<X509Certificate> roots = new ArrayList<>();
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			for (Certificate c : list) {
				X509Certificate root = (X509Certificate) c;
				roots.add(root);
				gui.updateDetailArea(root.getSubjectX500Principal().getName() + " (" + day.format(root.getNotBefore())
						+ " - " + day.format(root.getNotAfter()) + ")");
				gui.updateProgress(0.2 + 0.7 * roots.size() / list.size());
			}
			certDb.save(roots);
			logger.info("CertDb " + certDb.getFile() + " updated from " + url + ": " + roots.size() + " certificates");
			gui.updateProgress(1.0);
			gui.updateStatus(i18n.get("root_updater__status_done", roots.size()));
			gui.closeGUI();
			return true;
		} catch (Exception e) {
			logger.error("Root certificate update from " + url + " failed", e);
			String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			gui.updateStatus(i18n.get("root_updater__status_error", reason));
			return false;
		}
	}
}
