package zalmeno.crypto.gui.utils.rootupdater;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.tsl.CertDb;

import it.actalis.ellips.capi.certdb.CertDBException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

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
}
