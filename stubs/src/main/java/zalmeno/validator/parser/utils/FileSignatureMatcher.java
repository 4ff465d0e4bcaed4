// Stand-in for the validation library's detached-content matcher
// (zalmeno.validator.parser.utils.FileSignatureMatcher): built by the validator from the signature (or time
// stamp) file and the digest it expects; tells whether a candidate content has that digest.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class FileSignatureMatcher {

	private static final Provider BC = new BouncyCastleProvider();

	private final InputHandler<?> currentHandler;
	private final byte[] hash;
	private final String digestAlgorithm;

	/**
	 * @param currentHandler the signature file being validated (null for an in-memory document)
	 * @param hash the expected digest of the content
	 * @param digestAlgorithm a digest name or OID known to BouncyCastle (e.g. "SHA-256", "2.16.840.1.101.3.4.2.1")
	 */
	public FileSignatureMatcher(InputHandler<?> currentHandler, byte[] hash, String digestAlgorithm) {
		this.currentHandler = currentHandler;
		this.hash = hash.clone();
		this.digestAlgorithm = digestAlgorithm;
	}

	public byte[] getCurrentHash() {
		return hash.clone();
	}

	public InputHandler getCurrentHandler() {
		return currentHandler;
	}

	/** Digests the candidate (through a fresh stream) and compares it with the expected digest. */
	public boolean match(InputHandler<?> candidate) throws Exception {
		if (candidate == null || candidate == currentHandler) {
			return false;
		}
		MessageDigest md = MessageDigest.getInstance(digestAlgorithm, BC);
		try (InputStream in = candidate.getInputAsNewStream()) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return MessageDigest.isEqual(hash, md.digest());
	}
}
