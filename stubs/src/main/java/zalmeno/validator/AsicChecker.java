// Part of the stand-in for the validation library (zalmeno.validator): checks of ASiC-S/ASiC-E containers
// (java.util.zip): META-INF/*signature*.p7s (CAdES detached over the single data object, or over the
// ASiCManifest that names it, whose data-object digests are then checked), META-INF/*signatures*.xml (XAdES,
// references resolved inside the container) and META-INF/*timestamp*.tst. Nothing is asked of the selector.
// Untrusted input: entry names with path traversal, too many entries or too much data are refused.
package zalmeno.validator;

import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSignature;
import zalmeno.validator.bean.ValidatedTimestamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class AsicChecker {

	private static final int MAX_ENTRIES = 10000;
	private static final long MAX_TOTAL = 512L * 1024 * 1024;

	private AsicChecker() {
	}

	static ValidatedDocument check(Src src, Ctx ctx) {
		Map<String, byte[]> entries;
		try {
			entries = unzip(src.bytes());
		} catch (Exception e) {
			return Validator.error(src, "asic", "not a readable container: " + e.getMessage());
		}
		List<String> data = new ArrayList<>();
		for (String n : entries.keySet()) {
			if (!n.startsWith("META-INF/") && !n.equals("mimetype") && !n.endsWith("/")) {
				data.add(n);
			}
		}
		List<ValidatedSignature> sigs = new ArrayList<>();
		List<ValidatedTimestamp> ts = new ArrayList<>();
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			String n = e.getKey();
			String lower = n.toLowerCase(Locale.ROOT);
			if (!n.startsWith("META-INF/")) {
				continue;
			}
			if (lower.endsWith(".p7s") && lower.contains("signature")) {
				sigs.addAll(checkCades(n, e.getValue(), entries, data, ctx));
			} else if (lower.endsWith(".xml") && lower.contains("signatures")) {
				try {
					XmlChecker.Resolver r = (uri, alg, digest) -> {
						byte[] b = entries.get(decode(uri));
						return b != null && digestMatches(b, alg, digest) ? Src.of(uri, b) : null;
					};
					sigs.addAll(XmlChecker.checkSignatures(XmlChecker.parse(e.getValue()), r, ctx));
				} catch (Exception ex) {
					sigs.add(new ValidatedSignature(false, false, null, null, null, null, false, "unreadable " + n + ": " + ex.getMessage()));
				}
			} else if (lower.endsWith(".tst") && lower.contains("timestamp")) {
				byte[] covered = coveredBy(n, entries, data);
				try {
					ts.add(ctx.checkToken(CmsChecker.readToken(e.getValue()), covered == null ? null : Src.of(n, covered)));
				} catch (Exception ex) {
					ts.add(new ValidatedTimestamp(null, null, false, "unreadable " + n + ": " + ex.getMessage()));
				}
			}
		}
		List<ValidatedDocument> inner = new ArrayList<>();
		for (String n : data) {
			Validator.addInner(inner, n, entries.get(n), ctx);
		}
		byte[] content = data.size() == 1 ? entries.get(data.get(0)) : null;
		if (sigs.isEmpty() && ts.isEmpty()) {
			return new ValidatedDocument(src.name, "asic", null, null, inner, content, "no signature in the container");
		}
		return new ValidatedDocument(src.name, "asic", sigs, ts, inner, content, null);
	}

	/** A CAdES signature of the container: over its ASiCManifest if one names it, else over the only data object. */
	private static List<ValidatedSignature> checkCades(String name, byte[] p7s, Map<String, byte[]> entries, List<String> data, Ctx ctx) {
		List<ValidatedSignature> out = new ArrayList<>();
		byte[] covered = coveredBy(name, entries, data);
		String manifestError = null;
		String manifest = manifestFor(name, entries);
		if (manifest != null) {
			manifestError = checkManifest(entries.get(manifest), entries);
		}
		try {
			CMSSignedData sd = covered == null ? new CMSSignedData(p7s) : new CMSSignedData(new CMSProcessableByteArray(covered), p7s);
			for (ValidatedSignature s : CmsChecker.signers(sd, covered != null, ctx)) {
				if (manifestError != null && s.isSignatureValid()) {
					s = new ValidatedSignature(false, true, s.getSigner(), s.getSigningTime(), s.getTimestamps(), s.getCounterSignatures(),
							s.isQualified(), manifestError);
				}
				out.add(s);
			}
		} catch (Exception e) {
			out.add(new ValidatedSignature(false, covered != null, null, null, null, null, false, "unreadable " + name + ": " + e.getMessage()));
		}
		return out;
	}

	/** What a signature or time-stamp entry covers: the manifest naming it, else the only data object. */
	private static byte[] coveredBy(String name, Map<String, byte[]> entries, List<String> data) {
		String manifest = manifestFor(name, entries);
		if (manifest != null) {
			return entries.get(manifest);
		}
		return data.size() == 1 ? entries.get(data.get(0)) : null;
	}

	private static String manifestFor(String sigName, Map<String, byte[]> entries) {
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			String lower = e.getKey().toLowerCase(Locale.ROOT);
			if (e.getKey().startsWith("META-INF/") && lower.contains("manifest") && lower.endsWith(".xml")) {
				try {
					Document d = XmlChecker.parse(e.getValue());
					NodeList refs = d.getElementsByTagNameNS("*", "SigReference");
					for (int i = 0; i < refs.getLength(); i++) {
						if (sigName.equals(decode(((Element) refs.item(i)).getAttribute("URI")))) {
							return e.getKey();
						}
					}
				} catch (Exception ex) {
					// not an ASiC manifest
				}
			}
		}
		return null;
	}

	/** Checks every DataObjectReference digest of an ASiCManifest; the error, or null. */
	private static String checkManifest(byte[] manifest, Map<String, byte[]> entries) {
		try {
			Document d = XmlChecker.parse(manifest);
			NodeList refs = d.getElementsByTagNameNS("*", "DataObjectReference");
			for (int i = 0; i < refs.getLength(); i++) {
				Element ref = (Element) refs.item(i);
				String uri = decode(ref.getAttribute("URI"));
				Element dm = (Element) ref.getElementsByTagNameNS("*", "DigestMethod").item(0);
				Element dv = (Element) ref.getElementsByTagNameNS("*", "DigestValue").item(0);
				byte[] b = entries.get(uri);
				if (b == null || dm == null || dv == null
						|| !digestMatches(b, XmlChecker.jcaDigest(dm.getAttribute("Algorithm")), Base64.getMimeDecoder().decode(dv.getTextContent().trim()))) {
					return "container entry " + uri + " does not match the manifest";
				}
			}
			return null;
		} catch (Exception e) {
			return "unreadable manifest: " + e.getMessage();
		}
	}

	private static boolean digestMatches(byte[] b, String alg, byte[] digest) {
		try {
			return MessageDigest.isEqual(MessageDigest.getInstance(alg, Ctx.BC).digest(b), digest);
		} catch (Exception e) {
			return false;
		}
	}

	private static String decode(String uri) {
		try {
			return URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return uri;
		}
	}

	private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> out = new LinkedHashMap<>();
		long total = 0;
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry e;
			byte[] buf = new byte[65536];
			while ((e = zin.getNextEntry()) != null) {
				String n = e.getName();
				if (n.startsWith("/") || n.contains("\\") || n.contains(":") || ("/" + n + "/").contains("/../")) {
					throw new IOException("unsafe entry name " + n);
				}
				if (out.size() >= MAX_ENTRIES || out.containsKey(n)) {
					throw new IOException("too many or repeated entries");
				}
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int r;
				InputStream in = zin;
				while ((r = in.read(buf)) > 0) {
					total += r;
					if (total > MAX_TOTAL) {
						throw new IOException("container too large once unpacked");
					}
					bo.write(buf, 0, r);
				}
				out.put(n, bo.toByteArray());
			}
		}
		if (out.isEmpty()) {
			throw new IOException("empty container");
		}
		return out;
	}
}
