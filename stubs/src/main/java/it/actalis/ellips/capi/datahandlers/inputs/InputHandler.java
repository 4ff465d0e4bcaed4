// Stand-in for the crypto library's data source (it.actalis.ellips.capi.datahandlers.inputs.InputHandler):
// named content that can be read from the start any number of times; close() is idempotent.
package it.actalis.ellips.capi.datahandlers.inputs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface InputHandler<T> extends Closeable {

	/** A fresh stream over the whole content. */
	InputStream getInputAsNewStream() throws IOException;

	String getName() throws IOException;

	@Override
	void close() throws IOException;
}
