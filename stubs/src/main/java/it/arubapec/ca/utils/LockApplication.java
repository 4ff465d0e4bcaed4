// Stand-in for the single-instance lock library (it.arubapec.ca.utils.LockApplication): an
// exclusive file lock (FileChannel.tryLock) on a lock file, held until released or the process ends.
package it.arubapec.ca.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LockApplication {

	private static final Map<String, FileLock> LOCKS = new ConcurrentHashMap<>();

	private LockApplication() {
	}

	/**
	 * Takes the lock at lockPath (creating the file and its folder). False when another process,
	 * or an earlier call, holds it. For the program's single-instance check at start.
	 */
	public static boolean lock(String lockPath) {
		try {
			File file = new File(lockPath).getAbsoluteFile();
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
			FileLock lock;
			try {
				lock = channel.tryLock();
			} catch (OverlappingFileLockException e) {
				lock = null;
			}
			if (lock == null) {
				channel.close();
				return false;
			}
			LOCKS.put(file.getPath(), lock);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Releases the lock taken by lock(lockPath) and deletes its file; nothing when not held. */
	public static void releaseLock(String lockPath) {
		if (lockPath == null) {
			return;
		}
		File file = new File(lockPath).getAbsoluteFile();
		FileLock lock = LOCKS.remove(file.getPath());
		if (lock == null) {
			return;
		}
		try {
			lock.release();
			lock.channel().close();
		} catch (IOException e) {
			// the lock goes with the process anyway
		}
		file.delete();
	}
}
