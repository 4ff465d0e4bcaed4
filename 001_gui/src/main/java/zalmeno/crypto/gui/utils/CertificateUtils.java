package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.desktop.DirectoryDialog;
import zalmeno.desktop.View;

import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.nio.file.Files;

/**
 * Certificate helpers of the encrypt recipients list, the LDAP search and the certificate details.
 */
public final class CertificateUtils {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	/** KeyUsage bits (java.security.cert.X509Certificate#getKeyUsage order). */
	private static final int KEY_ENCIPHERMENT = 2;
	private static final int DATA_ENCIPHERMENT = 3;

	private CertificateUtils() {
	}

	/**
	 * True when the certificate may be used to encrypt for its owner: its KeyUsage allows
	 * keyEncipherment or dataEncipherment, or it has no KeyUsage at all (no restriction).
	 */
	public static boolean isCipherCertificate(Certificate cert) {
		if (cert == null || cert.getInternalCert() == null) {
			return false;
		}
		boolean[] keyUsage = cert.getInternalCert().getKeyUsage();
		if (keyUsage == null) {
			return true;
		}
		return (keyUsage.length > KEY_ENCIPHERMENT && keyUsage[KEY_ENCIPHERMENT])
				|| (keyUsage.length > DATA_ENCIPHERMENT && keyUsage[DATA_ENCIPHERMENT]);
	}

	/**
	 * Asks for a folder and writes the certificate there, DER encoded, as "<name>.cer"; an existing
	 * file of that name is kept and the new one gets "(n)" in its name. Cancelling does nothing;
	 * a write failure is logged.
	 */
	public static void exportCertificate(Certificate cert, View view) {
		if (cert == null || cert.getInternalCert() == null) {
			return;
		}
		DirectoryDialog dialog = new DirectoryDialog(view, i18n.get("certificate_details_form__export"));
		dialog.setInitialDirectory(System.getProperty("user.home"));
		String folder = dialog.show();
		if (folder == null) {
			return;
		}
		try {
			File destination = FileSystemUtils.renameFilesWithSameName(new File(folder), fileName(cert), ".cer");
			Files.write(destination.toPath(), cert.getInternalCert().getEncoded());
			logger.debug("Certificate exported to {}", destination);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/** The certificate name made safe for a file name (no dots: the "(n)" goes before the first dot). */
	private static String fileName(Certificate cert) {
		String name = cert.getName() == null ? "" : cert.getName().replaceAll("[\\\\/:*?\"<>|.\\s]+", "_");
		name = name.replaceAll("^_+|_+$", "");
		return name.isEmpty() ? "certificate" : name;
	}
}
