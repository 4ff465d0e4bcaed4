// Stand-in for the crypto library's temp-file helper (it.actalis.ellips.util.TmpFileUtils).
package it.actalis.ellips.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class TmpFileUtils {

	private TmpFileUtils() {
	}

	/** An empty temp file in the system temp folder, deleted when the JVM exits. */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		File f = Files.createTempFile(prefix, suffix).toFile();
		f.deleteOnExit();
		return f;
	}
}
