// Stand-in for the updater library's application helpers (it.arubapec.ca.utils.ApplicationUtils):
// where the program is installed, and starting an outside program.
package it.arubapec.ca.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ApplicationUtils {

	private ApplicationUtils() {
	}

	/**
	 * The folder holding the program's classes or jar (for a jar, the folder it lies in); the
	 * working folder when that cannot be told. Never null.
	 */
	public static String getAppPath() {
		try {
			File location = new File(ApplicationUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File folder = location.isFile() ? location.getParentFile() : location;
			if (folder != null) {
				return folder.getAbsolutePath();
			}
		} catch (Exception e) {
			// falls back to the working folder
		}
		return new File(System.getProperty("user.dir", ".")).getAbsolutePath();
	}

	/**
	 * Starts exe with the arguments of the command-line text args (split at blanks; double quotes
	 * group). Its output is discarded. With detached the call returns at once, otherwise it waits
	 * for the process to end.
	 */
	public static void launch(String exe, String args, boolean detached) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(exe);
		command.addAll(splitArgs(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (!detached) {
			process.waitFor();
		}
	}

	private static List<String> splitArgs(String args) {
		List<String> out = new ArrayList<>();
		if (args == null) {
			return out;
		}
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (char c : args.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (any) {
					out.add(cur.toString());
					cur.setLength(0);
					any = false;
				}
			} else {
				cur.append(c);
				any = true;
			}
		}
		if (any) {
			out.add(cur.toString());
		}
		return out;
	}
}
