// Stand-in for the updater library's file helpers (it.arubapec.ca.utils.FileUtils).
package it.arubapec.ca.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * True when files can be written at path: an existing folder that is writable, or a missing
	 * one whose nearest existing parent is a writable folder.
	 */
	public static boolean isWritablePath(File path) {
		File f = path == null ? null : path.getAbsoluteFile();
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		return f != null && f.isDirectory() && Files.isWritable(f.toPath());
	}

	/**
	 * Deletes everything inside dir, and with deleteDir the folder itself. True when all went; a
	 * missing folder counts as empty.
	 */
	public static boolean emptyDir(File dir, boolean deleteDir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		Path root = dir.toPath();
		try (Stream<Path> walk = Files.walk(root)) {
			walk.sorted(Comparator.reverseOrder())
					.filter(p -> deleteDir || !p.equals(root))
					.forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			return false;
		}
		String[] left = dir.list();
		return deleteDir ? !dir.exists() : left != null && left.length == 0;
	}
}
