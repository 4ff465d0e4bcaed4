package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.rootupdater.CertDBLoader;
import zalmeno.desktop.DirectoryDialog;
import zalmeno.desktop.View;
import zalmeno.validator.ValidatorConfig;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * UI helpers shared by the screens.
 */
public final class GUIUtils {

	/** Log folder inside the work folder and the program's log file in it (see CryptoGuiApp). */
	public static final String LOG_FOLDER_NAME = "logs";
	public static final String LOG_FILE_NAME = "cryptogui.log";

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	private GUIUtils() {
	}

	/** The log folder: WORK_FOLDER/logs. */
	public static File getLogFolder() {
		return new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER, ""), LOG_FOLDER_NAME);
	}

	/**
	 * A text usable inside DOM ids, the same for the same text: characters other than letters,
	 * digits, '-' and '_' become '_', and a hash of the whole text keeps different texts apart.
	 */
	public static String cleanId(String text) {
		String value = text == null ? "" : text;
		return value.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + Integer.toHexString(value.hashCode());
	}

	/** DOM id of a smart-card signer option: the running counter and the key's alias on the card. */
	public static String generateIdFromKeyHandler(String counter, CardSigner signer) {
		return "cardSigner_" + counter + "_" + cleanId(signer == null ? "" : signer.getAlias());
	}

	/** Validator configuration: the trust store of the application's CertDb loader. */
	public static ValidatorConfig getValidatorConfig() {
		ValidatorConfig config = new ValidatorConfig();
		config.setCertDb(CertDBLoader.getCertDb());
		return config;
	}

	/** Opens an http(s) link in the system browser, off the calling thread; other schemes are ignored. */
	public static void openUrl(String url) {
		if (url == null) {
			return;
		}
		String lower = url.trim().toLowerCase(Locale.ROOT);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			return;
		}
		new Thread(() -> {
			try {
				if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
					new ProcessBuilder("xdg-open", url.trim()).inheritIO().start();
				} else if (Desktop.isDesktopSupported()) {
					Desktop.getDesktop().browse(URI.create(url.trim()));
				}
			} catch (IOException | RuntimeException e) {
				EllipsLoggerFactory.getLogger(it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME).error("Cannot open " + url, e);
			}
		}, "open-url").start();
	}

	/**
	 * "Save the logs": the user picks a folder and the files of the log folder are written there
	 * as one zip (cryptogui-logs-yyyyMMdd-HHmmss.zip). Nothing happens when the dialog is cancelled.
	 */
	public static void saveCryptLog(EllipsLogger logger, View view) throws IOException {
		String folder = new DirectoryDialog(view, i18n.get("settings_advancedpanel_logger_send_logger_button")).show();
		if (folder == null) {
			return;
		}
		File target = new File(folder, "cryptogui-logs-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");
		Path logs = getLogFolder().toPath();
		try (OutputStream out = Files.newOutputStream(target.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
			if (Files.isDirectory(logs)) {
				try (Stream<Path> files = Files.list(logs)) {
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
						zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
						Files.copy(file, zip);
						zip.closeEntry();
					}
				}
			}
		}
		logger.info("Logs saved to " + target.getAbsolutePath());
	}
}
