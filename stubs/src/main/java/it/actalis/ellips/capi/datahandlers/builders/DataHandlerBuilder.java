// Stand-in for the crypto library's data handler builder (it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder):
// builds a file InputHandler, or a file OutputHandler that writes to a sibling temp file and moves it over
// the target on its first close() (so input and output may name the same file; later closes do nothing,
// and after close() the target exists even if nothing was written).
package it.actalis.ellips.capi.datahandlers.builders;

import it.actalis.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public class DataHandlerBuilder {

	private File file;
	private boolean replace;

	public static DataHandlerBuilder get() {
		return new DataHandlerBuilder();
	}

	public DataHandlerBuilder setFile(File f) {
		this.file = f;
		return this;
	}

	/** Allow the output to overwrite an existing target. */
	public DataHandlerBuilder setReplace(boolean replace) {
		this.replace = replace;
		return this;
	}

	/**
	 * A FileInputHandler over the file. The security and URI exceptions belong to URL sources of the
	 * library, which this stand-in does not have.
	 */
	public InputHandler buildInput() throws IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		if (file == null) {
			throw new FileNotFoundException("No input file set");
		}
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new FileInputHandler(file);
	}

	public OutputHandler buildOutput() throws IOException {
		if (file == null) {
			throw new FileNotFoundException("No output file set");
		}
		return new FileOutput(file, replace);
	}

	private static final class FileOutput implements OutputHandler {

		private final Path target;
		private final boolean replace;
		private final Path part;
		private final OutputStream out;
		private boolean closed;

		FileOutput(File file, boolean replace) throws IOException {
			this.target = file.toPath().toAbsolutePath();
			this.replace = replace;
			if (!replace && Files.exists(target)) {
				throw new FileAlreadyExistsException(target.toString());
			}
			this.part = Files.createTempFile(target.getParent(), "." + target.getFileName(), ".part");
			this.out = Files.newOutputStream(part);
		}

		@Override
		public synchronized void write(byte[] data) throws IOException {
			if (closed) {
				throw new IOException("Output closed: " + target);
			}
			out.write(data);
		}

		@Override
		public synchronized void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			try {
				out.close();
				if (!replace && Files.exists(target)) {
					throw new FileAlreadyExistsException(target.toString());
				}
				try {
					Files.move(part, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				} catch (AtomicMoveNotSupportedException e) {
					Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				Files.deleteIfExists(part);
			}
		}
	}
}
