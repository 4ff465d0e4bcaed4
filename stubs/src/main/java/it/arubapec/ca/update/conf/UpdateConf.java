// Stand-in for the updater library's configuration (it.arubapec.ca.update.conf.UpdateConf): the
// application name and the log folder and prefix handed to the external updater program. Values
// come from system properties, with defaults under the user's home.
package it.arubapec.ca.update.conf;

import java.io.File;
import java.io.IOException;

public final class UpdateConf {

	private UpdateConf() {
	}

	/** System property updater.appName, default "crypto-gui". */
	public static String getUpdateCallerName() throws IOException {
		return System.getProperty("updater.appName", "crypto-gui");
	}

	/**
	 * System property updater.logDir, default ~/.cryptogui/logs (in the program's default work
	 * folder); created when missing.
	 */
	public static String getLogDirPath() throws IOException {
		String dir = System.getProperty("updater.logDir",
				System.getProperty("user.home") + File.separator + ".cryptogui" + File.separator + "logs");
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create the log folder " + dir);
		}
		return folder.getCanonicalPath();
	}

	/** System property updater.logPrefix, default "updater". */
	public static String getLogNamePrefix() throws IOException {
		return System.getProperty("updater.logPrefix", "updater");
	}
}
