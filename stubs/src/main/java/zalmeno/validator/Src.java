// Part of the stand-in for the validation library (zalmeno.validator): a document being checked, held either
// as bytes or as the caller's InputHandler (read through fresh streams).
package zalmeno.validator;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Src {

	final String name;
	final InputHandler<?> handler;
	private byte[] bytes;

	private Src(String name, InputHandler<?> handler, byte[] bytes) {
		this.name = name == null ? "" : name;
		this.handler = handler;
		this.bytes = bytes;
	}

	static Src of(String name, byte[] bytes) {
		return new Src(name, null, bytes);
	}

	static Src of(InputHandler<?> handler) {
		String name;
		try {
			name = handler.getName();
		} catch (Exception e) {
			name = "";
		}
		return new Src(name, handler, null);
	}

	InputStream open() throws IOException {
		if (bytes != null) {
			return new ByteArrayInputStream(bytes);
		}
		try {
			return handler.getInputAsNewStream();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	byte[] bytes() throws IOException {
		if (bytes == null) {
			try (InputStream in = open()) {
				bytes = in.readAllBytes();
			}
		}
		return bytes;
	}

	/** The name without its last extension ("a.pdf.p7m" gives "a.pdf"). */
	String baseName() {
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String n = name.substring(slash + 1);
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}
}
