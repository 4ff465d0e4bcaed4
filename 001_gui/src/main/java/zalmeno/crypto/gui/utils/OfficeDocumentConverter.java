package zalmeno.crypto.gui.utils;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Office documents converted to temporary PDFs, so they can be previewed and signed in PAdES. A
 * document is converted once and its PDF reused (the preview and the signature then see the same
 * pages) until clearCache(), which the signature facade calls after every request.
 */
public final class OfficeDocumentConverter {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** Converted PDF by source path; an entry is used only while the source keeps its size and date. */
	private static final Map<String, Converted> CACHE = new HashMap<>();

	private static final class Converted {
		final File pdf;
		final File folder;
		final long sourceLength;
		final long sourceModified;

		Converted(File pdf, File folder, File source) {
			this.pdf = pdf;
			this.folder = folder;
			this.sourceLength = source.length();
			this.sourceModified = source.lastModified();
		}

		boolean fits(File source) {
			return pdf.isFile() && source.length() == sourceLength && source.lastModified() == sourceModified;
		}
	}

	private OfficeDocumentConverter() {
	}

	/** True when the file is an office document to convert to PDF first (by its extension). */
	public static boolean needConversion(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && OfficeToolWrapper.isConvertibleToPDF(name.substring(dot));
	}

	/** A temporary PDF of the document (converted now or earlier). */
	public static File convert(File file) throws IOException {
		String key = file.getAbsolutePath();
		synchronized (CACHE) {
			Converted done = CACHE.get(key);
			if (done != null && done.fits(file)) {
				return done.pdf;
			}
			if (done != null) {
				FileUtils.deleteQuietly(done.folder);
			}
			File folder = Files.createTempDirectory("office-pdf").toFile();
			try {
				File pdf = OfficeToolWrapper.convertToPdf(file, folder);
				CACHE.put(key, new Converted(pdf, folder, file));
				logger.debug("Converted {} to {}", file, pdf);
				return pdf;
			} catch (IOException e) {
				FileUtils.deleteQuietly(folder);
				CACHE.remove(key);
				throw e;
			}
		}
	}

	/** Deletes every converted PDF. */
	public static void clearCache() {
		synchronized (CACHE) {
			for (Converted c : CACHE.values()) {
				FileUtils.deleteQuietly(c.folder);
			}
			CACHE.clear();
		}
	}
}
