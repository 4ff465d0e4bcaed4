// Stand-in for the crypto library's data sink (it.actalis.ellips.capi.datahandlers.outputs.OutputHandler):
// bytes written go to a side file that replaces the target on the first close(); later closes do nothing.
package it.actalis.ellips.capi.datahandlers.outputs;

import java.io.Closeable;
import java.io.IOException;

public interface OutputHandler extends Closeable {

	/** Appends data. */
	void write(byte[] data) throws IOException;

	@Override
	void close() throws IOException;
}
