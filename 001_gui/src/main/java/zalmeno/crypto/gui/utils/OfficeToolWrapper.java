package zalmeno.crypto.gui.utils;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * The office suite (LibreOffice, run headless) that turns office documents into PDF: which
 * extensions it converts and the conversion itself. The program is found through the system
 * property "office.path", then "soffice"/"libreoffice" on the PATH, then the usual install folders.
 */
public final class OfficeToolWrapper {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** Text documents, which the suite's writer converts (the one part installed with it here). */
	private static final List<String> CONVERTIBLE_EXTENSIONS = Arrays.asList(".doc", ".docx", ".odt", ".rtf");

	private static final long TIMEOUT_SECONDS = 120;

	private OfficeToolWrapper() {
	}

	/** True for an extension the suite converts to PDF; the extension keeps its dot (".docx"), any case. */
	public static boolean isConvertibleToPDF(String extensionWithDot) {
		return extensionWithDot != null && CONVERTIBLE_EXTENSIONS.contains(extensionWithDot.toLowerCase(Locale.ROOT));
	}

	/**
	 * Converts source to PDF in outputFolder and returns the PDF (source's base name + ".pdf"). A
	 * profile folder of its own lets the conversion run while the user has the suite open.
	 */
	static File convertToPdf(File source, File outputFolder) throws IOException {
		String office = findOffice();
		if (office == null) {
			throw new IOException("LibreOffice (soffice) not found: the document cannot be converted to PDF");
		}
		File profile = Files.createTempDirectory("office-profile").toFile();
		File log = File.createTempFile("office-convert", ".log");
		try {
			List<String> command = new ArrayList<>(Arrays.asList(office, "--headless", "--norestore", "--nolockcheck",
					"-env:UserInstallation=" + profile.toURI().toString(), "--convert-to", "pdf", "--outdir",
					outputFolder.getAbsolutePath(), source.getAbsolutePath()));
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException("The conversion of " + source.getName() + " to PDF did not end in time");
			}
			String name = source.getName();
			int dot = name.lastIndexOf('.');
			File pdf = new File(outputFolder, (dot > 0 ? name.substring(0, dot) : name) + ".pdf");
			String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
			logger.debug("Office conversion of {}: exit {}, {}", source, process.exitValue(), output);
			if (process.exitValue() != 0 || !pdf.isFile() || pdf.length() == 0) {
				throw new IOException("The conversion of " + source.getName() + " to PDF failed: " + output);
			}
			return pdf;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("The conversion of " + source.getName() + " to PDF was interrupted", e);
		} finally {
			Files.deleteIfExists(log.toPath());
			FileUtils.deleteQuietly(profile);
		}
	}

	private static String findOffice() {
		String configured = System.getProperty("office.path");
		if (configured != null && new File(configured).canExecute()) {
			return configured;
		}
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				for (String name : new String[] { "soffice", "libreoffice", "soffice.exe" }) {
					File f = new File(dir, name);
					if (f.isFile() && f.canExecute()) {
						return f.getAbsolutePath();
					}
				}
			}
		}
		for (String candidate : new String[] { "/usr/lib/libreoffice/program/soffice", "/opt/libreoffice/program/soffice",
				"/Applications/LibreOffice.app/Contents/MacOS/soffice", "C:\\Program Files\\LibreOffice\\program\\soffice.exe",
				"C:\\Program Files (x86)\\LibreOffice\\program\\soffice.exe" }) {
			if (new File(candidate).canExecute()) {
				return candidate;
			}
		}
		return null;
	}
}
