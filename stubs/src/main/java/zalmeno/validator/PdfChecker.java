// Part of the stand-in for the validation library (zalmeno.validator): checks of PDF signatures on PDFBox 2.0
// and BouncyCastle: every signature dictionary, its /ByteRange content (CMS detached: adbe.pkcs7.detached,
// ETSI.CAdES.detached; SHA-1 digest: adbe.pkcs7.sha1) and document time stamps (ETSI.RFC3161).
package zalmeno.validator;

import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSignature;
import zalmeno.validator.bean.ValidatedTimestamp;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;

final class PdfChecker {

	private PdfChecker() {
	}

	static ValidatedDocument check(Src src, Ctx ctx) {
		byte[] pdf;
		List<ValidatedSignature> sigs = new ArrayList<>();
		List<ValidatedTimestamp> docTs = new ArrayList<>();
		try {
			pdf = src.bytes();
			try (PDDocument doc = PDDocument.load(pdf)) {
				for (PDSignature sig : doc.getSignatureDictionaries()) {
					check(sig, pdf, sigs, docTs, ctx);
				}
			}
		} catch (Exception e) {
			return Validator.error(src, "pdf", "not a readable PDF: " + e.getMessage());
		}
		if (sigs.isEmpty() && docTs.isEmpty()) {
			return new ValidatedDocument(src.name, ValidatedDocument.UNSIGNED, null, null, null, pdf, null);
		}
		return new ValidatedDocument(src.name, "pdf", sigs, docTs, null, pdf, null);
	}

	private static void check(PDSignature sig, byte[] pdf, List<ValidatedSignature> sigs, List<ValidatedTimestamp> docTs, Ctx ctx) {
		String subFilter = sig.getSubFilter() == null ? "" : sig.getSubFilter();
		Calendar m = sig.getSignDate();
		Date claimed = m == null ? null : m.getTime();
		byte[] contents;
		byte[] signed;
		try {
			int[] br = sig.getByteRange();
			if (br == null || br.length != 4 || br[0] != 0 || br[1] < 0 || br[2] < br[1] || br[3] < 0 || (long) br[2] + br[3] > pdf.length) {
				throw new IllegalArgumentException("bad /ByteRange");
			}
			contents = sig.getContents(pdf);
			signed = sig.getSignedContent(pdf);
		} catch (Exception e) {
			sigs.add(invalid(claimed, "unreadable signature dictionary: " + e.getMessage()));
			return;
		}
		try {
			switch (subFilter) {
			case "ETSI.RFC3161":
				docTs.add(ctx.checkToken(new TimeStampToken(new CMSSignedData(contents)), Src.of("pdf", signed)));
				return;
			case "adbe.pkcs7.detached":
			case "ETSI.CAdES.detached": {
				CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(signed), contents);
				addSigners(sd, claimed, sigs, ctx);
				return;
			}
			case "adbe.pkcs7.sha1": {
				CMSSignedData sd = new CMSSignedData(contents);
				byte[] inside = sd.getSignedContent() == null ? null : (byte[]) sd.getSignedContent().getContent();
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(signed);
				if (inside == null || !MessageDigest.isEqual(inside, digest)) {
					sigs.add(invalid(claimed, "signed digest does not match the document"));
					return;
				}
				addSigners(sd, claimed, sigs, ctx);
				return;
			}
			default:
				sigs.add(invalid(claimed, "unsupported signature type " + subFilter));
			}
		} catch (Exception e) {
			sigs.add(invalid(claimed, "unreadable signature: " + e.getMessage()));
		}
	}

	private static void addSigners(CMSSignedData sd, Date claimed, List<ValidatedSignature> sigs, Ctx ctx) {
		List<X509Certificate> extra = Ctx.all(sd.getCertificates());
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			sigs.add(CmsChecker.signer(si, sd.getCertificates(), extra, true, claimed, ctx));
		}
	}

	private static ValidatedSignature invalid(Date claimed, String error) {
		return new ValidatedSignature(false, true, null, claimed, null, null, false, error);
	}
}
