// Part of the stand-in for the validation library (zalmeno.validator): checks of the CMS-based formats on
// BouncyCastle: CAdES .p7m/.p7s (attached, or detached with the content asked of the selector; several
// signers, counter-signatures, signature time stamps, nested p7m), RFC 5544 .tsd, RFC 3161 .tsr (a token or
// a response, the data asked of the selector) and .m7m (MIME: a p7m part and its time-stamp part).
package zalmeno.validator;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSignature;
import zalmeno.validator.bean.ValidatedTimestamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.util.Store;

final class CmsChecker {

	private CmsChecker() {
	}

	// ------------------------------------------------------------------ p7m / p7s

	static ValidatedDocument checkP7m(Src src, Ctx ctx) {
		CMSSignedData sd;
		try {
			sd = new CMSSignedData(src.bytes());
		} catch (Exception e) {
			return Validator.error(src, "p7m", "not a readable CMS signature: " + e.getMessage());
		}
		byte[] attached = null;
		boolean contentFound;
		CMSTypedData signed = sd.getSignedContent();
		if (signed != null) {
			attached = signed.getContent() instanceof byte[] ? (byte[]) signed.getContent() : null;
			contentFound = true;
		} else {
			Src content = null;
			SignerInformation first = sd.getSignerInfos().getSigners().stream().findFirst().orElse(null);
			byte[] md = first == null ? null : messageDigest(first);
			if (md != null) {
				content = ctx.askContent(src, md, first.getDigestAlgOID(), src.baseName());
			}
			contentFound = content != null;
			if (content != null) {
				try {
					sd = new CMSSignedData(processable(content), src.bytes());
				} catch (Exception e) {
					return Validator.error(src, "p7m", "not a readable CMS signature: " + e.getMessage());
				}
			}
		}
		List<ValidatedSignature> sigs = signers(sd, contentFound, ctx);
		List<ValidatedDocument> inner = new ArrayList<>();
		Validator.addInner(inner, src.baseName(), attached, ctx);
		return new ValidatedDocument(src.name, "p7m", sigs, null, inner, attached, null);
	}

	/** Checks every signer of sd (content available or not). */
	static List<ValidatedSignature> signers(CMSSignedData sd, boolean contentFound, Ctx ctx) {
		List<ValidatedSignature> sigs = new ArrayList<>();
		Store<X509CertificateHolder> certs = sd.getCertificates();
		List<X509Certificate> extra = Ctx.all(certs);
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			sigs.add(signer(si, certs, extra, contentFound, null, ctx));
		}
		return sigs;
	}

	/** One signer; fallbackTime is the signing time to report when the signer has none (PDF /M). */
	static ValidatedSignature signer(SignerInformation si, Store<X509CertificateHolder> certs, List<X509Certificate> extra,
			boolean contentFound, Date fallbackTime, Ctx ctx) {
		X509Certificate cert = ctx.findBySid(si.getSID(), certs);
		Date signingTime = signingTime(si);
		if (signingTime == null) {
			signingTime = fallbackTime;
		}
		String err = null;
		boolean ok = false;
		if (cert == null) {
			err = "signer certificate not found";
		} else if (!contentFound) {
			err = "signed content not available";
		} else {
			try {
				ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Ctx.BC).build(cert));
				if (!ok) {
					err = "signature value does not verify";
				}
			} catch (CMSSignerDigestMismatchException e) {
				err = "content digest does not match (content changed)";
			} catch (Exception e) {
				err = "signature does not verify: " + e.getMessage();
			}
			if (ok) {
				err = checkSigningCertificate(si, cert);
				ok = err == null;
			}
		}
		List<ValidatedTimestamp> ts = new ArrayList<>();
		AttributeTable unsigned = si.getUnsignedAttributes();
		if (unsigned != null) {
			ASN1EncodableVector found = unsigned.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			for (int i = 0; i < found.size(); i++) {
				for (ASN1Encodable v : Attribute.getInstance(found.get(i)).getAttrValues().toArray()) {
					try {
						TimeStampToken tok = new TimeStampToken(ContentInfo.getInstance(v));
						ts.add(ctx.checkToken(tok, Src.of("signature", si.getSignature())));
					} catch (Exception e) {
						ts.add(new ValidatedTimestamp(null, null, false, "unreadable time-stamp token: " + e.getMessage()));
					}
				}
			}
		}
		List<ValidatedSignature> counters = new ArrayList<>();
		try {
			for (SignerInformation c : si.getCounterSignatures().getSigners()) {
				counters.add(signer(c, certs, extra, true, null, ctx));
			}
		} catch (Exception e) {
			ctx.log.debug("unreadable counter-signatures: {}", e.getMessage());
		}
		ValidatedCertificate vc = cert == null ? null : ctx.chain(cert, extra, null);
		boolean qualified = vc != null && vc.getCert().isCompliant();
		return new ValidatedSignature(ok, contentFound, vc, signingTime, ts, counters, qualified, err);
	}

	static byte[] messageDigest(SignerInformation si) {
		AttributeTable sa = si.getSignedAttributes();
		Attribute a = sa == null ? null : sa.get(CMSAttributes.messageDigest);
		if (a == null || a.getAttrValues().size() != 1) {
			return null;
		}
		return ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
	}

	private static Date signingTime(SignerInformation si) {
		try {
			AttributeTable sa = si.getSignedAttributes();
			Attribute a = sa == null ? null : sa.get(CMSAttributes.signingTime);
			return a == null ? null : Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate();
		} catch (Exception e) {
			return null;
		}
	}

	/** The ESS signing-certificate(-v2) attribute, when present, must name the signer's certificate. */
	private static String checkSigningCertificate(SignerInformation si, X509Certificate cert) {
		AttributeTable sa = si.getSignedAttributes();
		if (sa == null) {
			return null;
		}
		try {
			Attribute v2 = sa.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			if (v2 != null) {
				ESSCertIDv2 id = SigningCertificateV2.getInstance(v2.getAttrValues().getObjectAt(0)).getCerts()[0];
				byte[] h = MessageDigest.getInstance(id.getHashAlgorithm().getAlgorithm().getId(), Ctx.BC).digest(cert.getEncoded());
				return MessageDigest.isEqual(h, id.getCertHash()) ? null : "signing-certificate attribute does not name the signer";
			}
			Attribute v1 = sa.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
			if (v1 != null) {
				ESSCertID id = SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts()[0];
				byte[] h = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
				return MessageDigest.isEqual(h, id.getCertHash()) ? null : "signing-certificate attribute does not name the signer";
			}
			return null;
		} catch (Exception e) {
			return "unreadable signing-certificate attribute: " + e.getMessage();
		}
	}

	/** The content of a detached signature, streamed from its source whenever BouncyCastle digests it. */
	static CMSProcessable processable(Src content) {
		return new CMSProcessable() {
			@Override
			public void write(OutputStream out) throws IOException {
				try (InputStream in = content.open()) {
					in.transferTo(out);
				}
			}

			@Override
			public Object getContent() {
				return null;
			}
		};
	}

	// ------------------------------------------------------------------ tsd

	static ValidatedDocument checkTsd(Src src, Ctx ctx) {
		try {
			CMSTimeStampedData tsd = new CMSTimeStampedData(src.bytes());
			byte[] content = tsd.getContent();
			String name = tsd.getFileName() != null && !tsd.getFileName().isEmpty() ? tsd.getFileName() : src.baseName();
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(Ctx.BC).build();
			byte[] dataDigest = null;
			if (content != null) {
				// already primed with the metadata when it is hash-protected
				DigestCalculator calc = tsd.getMessageImprintDigestCalculator(dcp);
				try (OutputStream os = calc.getOutputStream()) {
					os.write(content);
				}
				dataDigest = calc.getDigest();
			}
			List<ValidatedTimestamp> ts = new ArrayList<>();
			for (TimeStampToken tok : tsd.getTimeStampTokens()) {
				boolean imprint = false;
				String err = "time-stamped data not available";
				if (dataDigest != null) {
					try {
						tsd.validate(dcp, dataDigest, tok);
						imprint = true;
						err = null;
					} catch (Exception e) {
						err = "message imprint does not match the time-stamped data";
					}
				}
				ts.add(ctx.checkToken(tok, imprint, err));
			}
			List<ValidatedDocument> inner = new ArrayList<>();
			Validator.addInner(inner, name, content, ctx);
			return new ValidatedDocument(src.name, "tsd", null, ts, inner, content, ts.isEmpty() ? "no time stamp" : null);
		} catch (Exception e) {
			return Validator.error(src, "tsd", "not a readable time-stamped data file: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------ tsr

	static TimeStampToken readToken(byte[] b) throws Exception {
		try {
			TimeStampResponse resp = new TimeStampResponse(b);
			if (resp.getTimeStampToken() == null) {
				throw new IOException("time-stamp response without token (status " + resp.getStatus() + ")");
			}
			return resp.getTimeStampToken();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return new TimeStampToken(new CMSSignedData(b));
		}
	}

	static ValidatedDocument checkTsr(Src src, Ctx ctx) {
		TimeStampToken tok;
		try {
			tok = readToken(src.bytes());
		} catch (Exception e) {
			return Validator.error(src, "tsr", "not a readable time stamp: " + e.getMessage());
		}
		TimeStampTokenInfo info = tok.getTimeStampInfo();
		Src data = ctx.askContent(src, info.getMessageImprintDigest(), info.getMessageImprintAlgOID().getId(), src.baseName());
		List<ValidatedTimestamp> ts = new ArrayList<>();
		ts.add(ctx.checkToken(tok, data));
		List<ValidatedDocument> inner = new ArrayList<>();
		if (data != null) {
			try {
				Validator.addInner(inner, data.name, data.bytes(), ctx);
			} catch (IOException e) {
				ctx.log.debug("cannot read the time-stamped data: {}", e.getMessage());
			}
		}
		return new ValidatedDocument(src.name, "tsr", null, ts, inner, null, null);
	}

	// ------------------------------------------------------------------ m7m

	private static final Pattern BOUNDARY = Pattern.compile("boundary\\s*=\\s*(\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

	static ValidatedDocument checkM7m(Src src, Ctx ctx) {
		byte[] p7m = null;
		byte[] tsr = null;
		try {
			String text = new String(src.bytes(), StandardCharsets.ISO_8859_1);
			int[] he = headerEnd(text, 0);
			Matcher m = BOUNDARY.matcher(unfold(text.substring(0, he[0])));
			if (!m.find()) {
				return Validator.error(src, "m7m", "MIME boundary not found");
			}
			String delim = "--" + (m.group(2) != null ? m.group(2) : m.group(3));
			int p = text.indexOf(delim, he[1]);
			while (p >= 0) {
				int start = text.indexOf('\n', p);
				if (start < 0 || text.startsWith(delim + "--", p)) {
					break;
				}
				int next = text.indexOf("\n" + delim, start);
				if (next < 0) {
					break;
				}
				String part = text.substring(start + 1, next);
				int[] phe = headerEnd(part, 0);
				String headers = unfold(part.substring(0, phe[0])).toLowerCase(Locale.ROOT);
				String body = part.substring(Math.min(phe[1], part.length()));
				if (body.endsWith("\r")) {
					body = body.substring(0, body.length() - 1);
				}
				byte[] data = headers.contains("content-transfer-encoding: base64") || headers.contains("content-transfer-encoding:base64")
						? Base64.getMimeDecoder().decode(body.trim())
						: body.getBytes(StandardCharsets.ISO_8859_1);
				if (headers.contains("pkcs7-mime") || headers.contains("pkcs7-signature")) {
					p7m = data;
				} else if (headers.contains("timestamp")) {
					tsr = data;
				}
				p = next + 1;
			}
		} catch (Exception e) {
			return Validator.error(src, "m7m", "not a readable M7M message: " + e.getMessage());
		}
		if (p7m == null || tsr == null) {
			return Validator.error(src, "m7m", "M7M message without its p7m or time-stamp part");
		}
		List<ValidatedTimestamp> ts = new ArrayList<>();
		try {
			ts.add(ctx.checkToken(readToken(tsr), Src.of("p7m", p7m)));
		} catch (Exception e) {
			ts.add(new ValidatedTimestamp(null, null, false, "unreadable time stamp: " + e.getMessage()));
		}
		List<ValidatedDocument> inner = new ArrayList<>();
		String p7mName = src.baseName().toLowerCase(Locale.ROOT).endsWith(".p7m") ? src.baseName() : src.baseName() + ".p7m";
		Ctx d = ctx.deeper();
		if (d != null) {
			inner.add(Validator.dispatch(Src.of(p7mName, p7m), d));
		}
		return new ValidatedDocument(src.name, "m7m", null, ts, inner, p7m, null);
	}

	/** {end of headers, start of body}; a message without a blank line is all headers. */
	private static int[] headerEnd(String s, int from) {
		int a = s.indexOf("\r\n\r\n", from);
		int b = s.indexOf("\n\n", from);
		if (a >= 0 && (b < 0 || a < b)) {
			return new int[] { a, a + 4 };
		}
		if (b >= 0) {
			return new int[] { b, b + 2 };
		}
		return new int[] { s.length(), s.length() };
	}

	private static String unfold(String headers) {
		return headers.replaceAll("\r?\n[ \t]+", " ");
	}
}
