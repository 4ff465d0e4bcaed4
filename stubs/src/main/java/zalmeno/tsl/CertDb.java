// Stand-in for the validation library's trust store (zalmeno.tsl.CertDb): a local plain-text file of
// trusted certificates (a PEM bundle) guarded by a SHA-256 checksum line, so that a damaged or altered
// file is detected. Self-signed certificates in it are the trust anchors; any other certificate in it
// is only a help to build chains (an intermediate or TSA CA).
//
// File format (UTF-8 text):
//   # CertDb v1
//   # sha256 <hex SHA-256 of every byte after this line>
//   -----BEGIN CERTIFICATE-----
//   ...
//   -----END CERTIFICATE-----
//   (more PEM blocks)
// A missing file is an empty store (nothing trusted). Any other read, format or checksum failure is a
// CertDBException.
package zalmeno.tsl;

import it.actalis.ellips.capi.certdb.CertDBException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Hex;

public class CertDb {

	private static final String HEADER = "# CertDb v1\n";
	private static final String SUM_PREFIX = "# sha256 ";
	private static final Pattern PEM = Pattern.compile(
			"-----BEGIN CERTIFICATE-----\\s*([A-Za-z0-9+/=\\s]+?)-----END CERTIFICATE-----");

	private final File file;
	private volatile List<X509Certificate> certificates = Collections.emptyList();

	public CertDb(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/** Reads the file again; a missing file gives an empty store. */
	public synchronized void load() throws CertDBException {
		byte[] data;
		try {
			data = Files.readAllBytes(file.toPath());
		} catch (NoSuchFileException e) {
			certificates = Collections.emptyList();
			return;
		} catch (IOException e) {
			throw failure(e);
		}
		certificates = Collections.unmodifiableList(parse(data));
	}

	/** Replaces the content of the file with these certificates (written atomically) and keeps them. */
	public synchronized void save(Collection<X509Certificate> certs) throws CertDBException {
		try {
			StringBuilder body = new StringBuilder();
			Base64.Encoder enc = Base64.getMimeEncoder(64, new byte[] { '\n' });
			for (X509Certificate c : certs) {
				body.append("-----BEGIN CERTIFICATE-----\n").append(enc.encodeToString(c.getEncoded()))
						.append("\n-----END CERTIFICATE-----\n");
			}
			byte[] bodyBytes = body.toString().getBytes(StandardCharsets.US_ASCII);
			String head = HEADER + SUM_PREFIX + Hex.toHexString(sha256(bodyBytes)) + "\n";
			File dir = file.getAbsoluteFile().getParentFile();
			Files.createDirectories(dir.toPath());
			File tmp = File.createTempFile("certdb", ".tmp", dir);
			try {
				byte[] headBytes = head.getBytes(StandardCharsets.US_ASCII);
				byte[] all = Arrays.copyOf(headBytes, headBytes.length + bodyBytes.length);
				System.arraycopy(bodyBytes, 0, all, headBytes.length, bodyBytes.length);
				Files.write(tmp.toPath(), all);
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} finally {
				Files.deleteIfExists(tmp.toPath());
			}
			certificates = Collections.unmodifiableList(new ArrayList<>(certs));
		} catch (Exception e) {
			throw failure(e);
		}
	}

	/** The trusted roots: the self-signed certificates of the store. */
	public List<X509Certificate> getTrustAnchors() {
		List<X509Certificate> out = new ArrayList<>();
		for (X509Certificate c : certificates) {
			if (isSelfSigned(c)) {
				out.add(c);
			}
		}
		return out;
	}

	/** The other certificates of the store (intermediate and TSA CAs), used only to build chains. */
	public List<X509Certificate> getCaCertificates() {
		List<X509Certificate> out = new ArrayList<>();
		for (X509Certificate c : certificates) {
			if (!isSelfSigned(c)) {
				out.add(c);
			}
		}
		return out;
	}

	/** A certificate of the store whose subject is the issuer of c and whose key verifies c, or null. */
	public X509Certificate findIssuer(X509Certificate c) {
		for (X509Certificate cand : certificates) {
			if (cand.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
				try {
					c.verify(cand.getPublicKey());
					return cand;
				} catch (Exception e) {
					// not this one
				}
			}
		}
		return null;
	}

	private static List<X509Certificate> parse(byte[] data) throws CertDBException {
		String text = new String(data, StandardCharsets.US_ASCII);
		if (!text.startsWith(HEADER)) {
			throw failure(new IOException("not a CertDb file"));
		}
		int sumEnd = text.indexOf('\n', HEADER.length());
		if (sumEnd < 0 || !text.startsWith(SUM_PREFIX, HEADER.length())) {
			throw failure(new IOException("CertDb checksum missing"));
		}
		String sum = text.substring(HEADER.length() + SUM_PREFIX.length(), sumEnd).trim();
		byte[] body = Arrays.copyOfRange(data, sumEnd + 1, data.length);
		if (!sum.equalsIgnoreCase(Hex.toHexString(sha256(body)))) {
			throw failure(new IOException("CertDb file altered (checksum mismatch)"));
		}
		List<X509Certificate> out = new ArrayList<>();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Matcher m = PEM.matcher(new String(body, StandardCharsets.US_ASCII));
			while (m.find()) {
				byte[] der = Base64.getMimeDecoder().decode(m.group(1));
				out.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
			}
		} catch (Exception e) {
			throw failure(e);
		}
		return out;
	}

	private static boolean isSelfSigned(X509Certificate c) {
		if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
			return false;
		}
		try {
			c.verify(c.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static CertDBException failure(Exception cause) {
		CertDBException e = new CertDBException();
		e.initCause(cause);
		return e;
	}

	private static byte[] sha256(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
