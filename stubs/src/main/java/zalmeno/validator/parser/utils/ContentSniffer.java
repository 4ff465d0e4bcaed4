// Part of the stand-in for the validation library's parser utilities (zalmeno.validator.parser.utils): the
// file-type tests on the first bytes of a file, shared by DerParserUtils, PadesParserUtils, XmlParserUtils,
// ZipParserUtils, M7MParserUtils and the Validator. Nothing here throws on content it does not know.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ContentSniffer {

	public static final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";
	public static final String OID_TSTINFO = "1.2.840.113549.1.9.16.1.4";
	public static final String OID_TIMESTAMPED_DATA = "1.2.840.113549.1.9.16.1.31";

	/** How much of a file the tests read. */
	public static final int HEAD_SIZE = 65536;

	private ContentSniffer() {
	}

	/** The first HEAD_SIZE bytes of the input (a fresh stream); CapiException 4000 on a read failure. */
	public static byte[] head(InputHandler<?> in) throws CapiException {
		try (InputStream is = in.getInputAsNewStream()) {
			return is.readNBytes(HEAD_SIZE);
		} catch (Exception e) {
			CapiException ce = new CapiException("cannot read input: " + e.getMessage(), 4000);
			ce.initCause(e);
			throw ce;
		}
	}

	/**
	 * The content type OID of a DER/BER ContentInfo, or null. With inside set, a SignedData holding a
	 * TSTInfo (a bare time-stamp token) and an RFC 3161 TimeStampResp give the TSTInfo OID.
	 */
	public static String derId(byte[] b, boolean inside) {
		try {
			int[] outer = header(b, 0);
			if (outer == null || outer[0] != 0x30) {
				return null;
			}
			int p = outer[2];
			int[] first = header(b, p);
			if (first == null) {
				return null;
			}
			if (first[0] == 0x06) {
				String oid = oid(b, first[2], first[1]);
				if (oid != null && inside && OID_SIGNED_DATA.equals(oid)
						&& OID_TSTINFO.equals(encapType(b, first[2] + first[1]))) {
					return OID_TSTINFO;
				}
				return oid;
			}
			if (first[0] == 0x30 && inside) {
				// TimeStampResp: SEQUENCE { PKIStatusInfo SEQUENCE { INTEGER status, ... }, ContentInfo }
				int[] status = header(b, first[2]);
				if (status == null || status[0] != 0x02) {
					return null;
				}
				int q = skip(b, p, 0);
				int[] ci = header(b, q);
				if (ci == null || ci[0] != 0x30) {
					return null;
				}
				int[] ot = header(b, ci[2]);
				if (ot == null || ot[0] != 0x06) {
					return null;
				}
				String oid = oid(b, ot[2], ot[1]);
				if (OID_SIGNED_DATA.equals(oid) && OID_TSTINFO.equals(encapType(b, ot[2] + ot[1]))) {
					return OID_TSTINFO;
				}
			}
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static boolean isPdf(byte[] b) {
		int n = Math.min(b.length, 1024);
		String s = new String(b, 0, n, StandardCharsets.ISO_8859_1);
		return s.contains("%PDF-");
	}

	public static boolean isXml(byte[] b) {
		String s;
		if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
			s = new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
		} else if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
			s = new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
		} else if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
			s = new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
		} else {
			s = new String(b, StandardCharsets.UTF_8);
		}
		s = s.stripLeading();
		if (s.startsWith("<?xml") || s.startsWith("<!--")) {
			return true;
		}
		return s.length() > 1 && s.charAt(0) == '<'
				&& (Character.isLetter(s.charAt(1)) || s.charAt(1) == '_' || s.charAt(1) == ':');
	}

	public static boolean isZip(byte[] b) {
		return b.length >= 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
	}

	/** A MIME multipart message whose first bytes show a pkcs7-mime or time-stamp part. */
	public static boolean isM7M(byte[] b) {
		String s = new String(b, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
		int headersEnd = s.indexOf("\n\n");
		int crlf = s.indexOf("\r\n\r\n");
		if (crlf >= 0 && (headersEnd < 0 || crlf < headersEnd)) {
			headersEnd = crlf;
		}
		if (headersEnd < 0) {
			return false;
		}
		String headers = s.substring(0, headersEnd);
		if (!headers.contains("content-type:") || !headers.contains("multipart") || !headers.contains("boundary")) {
			return false;
		}
		return s.contains("pkcs7-mime") || s.contains("timestamp");
	}

	// --- DER helpers: header = {tag, length (-1 = indefinite), header length}; positions are absolute ---

	private static int[] header(byte[] b, int p) {
		if (p + 2 > b.length) {
			return null;
		}
		int tag = b[p] & 0xff;
		if ((tag & 0x1f) == 0x1f) {
			return null; // high tag numbers do not occur in the structures read here
		}
		int l = b[p + 1] & 0xff;
		if (l < 0x80) {
			return new int[] { tag, l, p + 2 };
		}
		if (l == 0x80) {
			return new int[] { tag, -1, p + 2 };
		}
		int n = l & 0x7f;
		if (n > 4 || p + 2 + n > b.length) {
			return null;
		}
		long len = 0;
		for (int i = 0; i < n; i++) {
			len = (len << 8) | (b[p + 2 + i] & 0xff);
		}
		if (len > Integer.MAX_VALUE) {
			return null;
		}
		return new int[] { tag, (int) len, p + 2 + n };
	}

	/** Position after the element at p (header positions are absolute). */
	private static int skip(byte[] b, int p, int depth) {
		int[] h = header(b, p);
		if (h == null || depth > 32) {
			throw new IllegalArgumentException("bad DER");
		}
		if (h[1] >= 0) {
			return h[2] + h[1];
		}
		int q = h[2];
		while (!(b[q] == 0 && b[q + 1] == 0)) {
			q = skip(b, q, depth + 1);
		}
		return q + 2;
	}

	/** eContentType of the SignedData in the [0] element at p, or null. */
	private static String encapType(byte[] b, int p) {
		int[] ctx = header(b, p);
		if (ctx == null || ctx[0] != 0xa0) {
			return null;
		}
		int[] sd = header(b, ctx[2]);
		if (sd == null || sd[0] != 0x30) {
			return null;
		}
		int q = sd[2];
		int[] version = header(b, q);
		if (version == null || version[0] != 0x02) {
			return null;
		}
		q = skip(b, q, 0);
		int[] algs = header(b, q);
		if (algs == null || algs[0] != 0x31) {
			return null;
		}
		q = skip(b, q, 0);
		int[] eci = header(b, q);
		if (eci == null || eci[0] != 0x30) {
			return null;
		}
		int[] ot = header(b, eci[2]);
		if (ot == null || ot[0] != 0x06) {
			return null;
		}
		return oid(b, ot[2], ot[1]);
	}

	private static String oid(byte[] b, int p, int len) {
		if (len <= 0 || len > 64 || p + len > b.length) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		long v = 0;
		boolean first = true;
		for (int i = 0; i < len; i++) {
			int x = b[p + i] & 0xff;
			v = (v << 7) | (x & 0x7f);
			if ((x & 0x80) == 0) {
				if (first) {
					int a = (int) Math.min(v / 40, 2);
					sb.append(a).append('.').append(v - 40L * a);
					first = false;
				} else {
					sb.append('.').append(v);
				}
				v = 0;
			} else if (i == len - 1) {
				return null;
			}
		}
		return sb.toString();
	}
}
