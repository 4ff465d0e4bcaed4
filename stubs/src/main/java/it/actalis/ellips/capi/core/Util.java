// Stand-in for the crypto library's small helpers (it.actalis.ellips.capi.core.Util).
package it.actalis.ellips.capi.core;

import java.io.Closeable;
import java.io.IOException;

public final class Util {

	private Util() {
	}

	/** Closes c if not null; errors are ignored. */
	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// ignored by contract
		}
	}
}
