package zalmeno.crypto.gui.utils.lock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * An exclusive lock between processes on a file, which is created when missing.
 */
public class LockableFile {

	private final File file;
	private FileChannel channel;
	private FileLock lock;

	public LockableFile(File file) {
		this.file = file;
	}

	/**
	 * Blocks until the lock is held.
	 *
	 * @throws UncheckedIOException when the file cannot be opened or locked
	 */
	public synchronized void lock() {
		if (lock != null) {
			return;
		}
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			channel = new RandomAccessFile(file, "rw").getChannel();
			lock = channel.lock();
		} catch (IOException e) {
			release();
			throw new UncheckedIOException("Cannot lock " + file, e);
		}
	}

	/** Gives the lock up; nothing happens when it is not held. */
	public synchronized void release() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			// the lock goes with the channel or the process anyway
		} finally {
			lock = null;
			channel = null;
		}
	}
}
