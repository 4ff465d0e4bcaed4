// Stand-in for the crypto library's file source (it.actalis.ellips.capi.datahandlers.inputs.FileInputHandler):
// an InputHandler over a file; closing it closes every stream it handed out.
package it.actalis.ellips.capi.datahandlers.inputs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileInputHandler implements InputHandler<File> {

	private final File file;
	private final List<InputStream> opened = new ArrayList<>();
	private boolean closed;

	public FileInputHandler(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public synchronized InputStream getInputAsNewStream() throws IOException {
		if (closed) {
			throw new IOException("Input closed: " + file);
		}
		InputStream in = Files.newInputStream(file.toPath());
		opened.add(in);
		return in;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		IOException first = null;
		for (InputStream in : opened) {
			try {
				in.close();
			} catch (IOException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		opened.clear();
		if (first != null) {
			throw first;
		}
	}
}
