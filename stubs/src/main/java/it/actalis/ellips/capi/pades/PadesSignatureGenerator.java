// Stand-in for the crypto library's PAdES generator (it.actalis.ellips.capi.pades.PadesSignatureGenerator):
// signs a PDF with PDFBox in an incremental update (earlier signatures stay valid) holding a detached
// CMS signature (sub-filter ETSI.CAdES.detached, signing-certificate-v2, no signing-time: the time is
// the PDF's /M). With an appearance the signature is visible on its page and box (image, signer,
// date, reason, location; fonts embedded, images made opaque when PDF/A must be kept); a field name
// names the new signature field, or signs the existing empty field of that name. Level T time-stamps
// the CMS signature; LT adds a second incremental update with a /DSS dictionary holding the chain and
// the CRLs. addSign() adds one more signature; PAdES counter-signatures are not supported.
package it.actalis.ellips.capi.pades;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureOptions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class PadesSignatureGenerator extends SignatureGenerator {

	private static final String FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

	public PadesSignatureGenerator() {
	}

	@Override
	public void sign(SignatureOptions opts) throws CapiException {
		checkCommon(opts);
		PadesSignatureOptions p = opts instanceof PadesSignatureOptions ? (PadesSignatureOptions) opts
				: new PadesSignatureOptions();
		Signer s = signer(opts);
		byte[] pdf = readAll(opts.getInput());
		List<X509Certificate> tsaCerts = new ArrayList<>();
		byte[] signed = signPdf(opts, p, s, pdf, tsaCerts);
		if (level(opts) == SignatureLevel.LT) {
			List<X509Certificate> start = new ArrayList<>(s.chain);
			start.addAll(tsaCerts);
			signed = addDss(signed, validationData(opts, start));
		}
		write(opts.getOutput(), signed);
	}

	@Override
	public void addSign(SignatureOptions opts) throws CapiException {
		if (signaturePath(opts) != null) {
			throw new CapiException("PAdES counter-signatures are not supported", 1004);
		}
		sign(opts);
	}

	private static byte[] signPdf(SignatureOptions opts, PadesSignatureOptions p, Signer s, byte[] pdf,
			List<X509Certificate> tsaCerts) throws CapiException {
		try (PDDocument doc = load(pdf)) {
			PDSignature sig = new PDSignature();
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"));
			sig.setName(commonName(s.cert));
			if (p.reason != null && !p.reason.isEmpty()) {
				sig.setReason(p.reason);
			}
			if (p.location != null && !p.location.isEmpty()) {
				sig.setLocation(p.location);
			}
			Calendar now = Calendar.getInstance();
			sig.setSignDate(now);

			PDSignatureField existing = emptyField(doc, p.fieldName);
			CapiPDFApparence app = p.apparence;
			try (org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions so =
					new org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions()) {
				so.setPreferredSignatureSize(32768);
				if (existing != null) {
					existing.setValue(sig);
					PDAnnotationWidget w = existing.getWidgets().get(0);
					int page = pageOf(doc, w);
					PDRectangle r = w.getRectangle();
					so.setVisualSignature(template(doc, page, r, app, p, s, now));
					so.setPage(page);
				} else if (app != null) {
					int page = app.getPage();
					if (page < 0 || page >= doc.getNumberOfPages()) {
						throw new CapiException("No page " + page + " in the PDF", 1002);
					}
					Rectangle2D.Float b = app.getBox();
					PDRectangle r = new PDRectangle(b.x, b.y, b.width, b.height);
					so.setVisualSignature(template(doc, page, r, app, p, s, now));
					so.setPage(page);
				}
				doc.addSignature(sig, content -> {
					try {
						CMSSignedData sd = cmsSign(opts, s, new CMSProcessableByteArray(content.readAllBytes()), false,
								false, false);
						for (SignerInformation si : sd.getSignerInfos().getSigners()) {
							tsaCerts.addAll(timeStampCerts(si));
						}
						return sd.getEncoded(org.bouncycastle.asn1.ASN1Encoding.DL);
					} catch (CapiException e) {
						throw new IOException(e);
					}
				}, so);
				if (existing == null && p.fieldName != null && !p.fieldName.trim().isEmpty()) {
					nameField(doc, sig, p.fieldName.trim());
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				doc.saveIncremental(out);
				return out.toByteArray();
			}
		} catch (IOException e) {
			throw failure("PDF signature failed: ", e);
		}
	}

	private static PDDocument load(byte[] pdf) throws CapiException {
		try {
			return PDDocument.load(pdf);
		} catch (IOException e) {
			throw new CapiException("The input is not a readable PDF: " + e.getMessage(), 1002);
		}
	}

	/** The existing unsigned signature field of that name, or null when there is no field of that name. */
	private static PDSignatureField emptyField(PDDocument doc, String name) throws CapiException {
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
		if (name == null || name.trim().isEmpty() || form == null) {
			return null;
		}
		PDField f = form.getField(name.trim());
		if (f == null) {
			return null;
		}
		if (!(f instanceof PDSignatureField)) {
			throw new CapiException("The field " + name + " is not a signature field", 1002);
		}
		if (((PDSignatureField) f).getSignature() != null) {
			throw new CapiException("The field " + name + " is already signed", 1002);
		}
		return (PDSignatureField) f;
	}

	private static void nameField(PDDocument doc, PDSignature sig, String name) throws CapiException {
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
		if (form.getField(name) != null) {
			throw new CapiException("A field named " + name + " already exists", 1002);
		}
		for (PDField f : form.getFieldTree()) {
			if (f instanceof PDSignatureField && ((PDSignatureField) f).getSignature() != null
					&& ((PDSignatureField) f).getSignature().getCOSObject() == sig.getCOSObject()) {
				f.setPartialName(name.replace('.', '_'));
				return;
			}
		}
	}

	private static int pageOf(PDDocument doc, PDAnnotationWidget w) throws IOException {
		for (int i = 0; i < doc.getNumberOfPages(); i++) {
			PDPage page = doc.getPage(i);
			if (w.getPage() != null && w.getPage().getCOSObject() == page.getCOSObject()) {
				return i;
			}
			for (PDAnnotation a : page.getAnnotations()) {
				if (a.getCOSObject() == w.getCOSObject()) {
					return i;
				}
			}
		}
		return 0;
	}

	/** A one-page PDF whose signature field carries the appearance, as PDFBox takes it. */
	private static InputStream template(PDDocument src, int pageIndex, PDRectangle rect, CapiPDFApparence app,
			PadesSignatureOptions p, Signer s, Calendar now) throws IOException {
		boolean pdfa = p.preservePdfA || (app != null && app.isPDFASignature());
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(src.getPage(pageIndex).getMediaBox());
			doc.addPage(page);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDSignatureField field = new PDSignatureField(form);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.getCOSObject().setItem(COSName.TYPE, COSName.ANNOT);
			form.setSignaturesExist(true);
			form.setAppendOnly(true);
			form.getCOSObject().setDirect(true);
			form.getFields().add(field);
			widget.setRectangle(rect);

			float w = rect.getWidth();
			float h = rect.getHeight();
			PDFormXObject xo = new PDFormXObject(new PDStream(doc));
			xo.setResources(new PDResources());
			xo.setFormType(1);
			xo.setBBox(new PDRectangle(w, h));
			PDAppearanceDictionary ad = new PDAppearanceDictionary();
			ad.getCOSObject().setDirect(true);
			PDAppearanceStream as = new PDAppearanceStream(xo.getCOSObject());
			ad.setNormalAppearance(as);
			widget.setAppearance(ad);

			List<String> lines = new ArrayList<>();
			lines.add("Digitally signed by " + commonName(s.cert));
			if (app == null || app.isShowDate()) {
				lines.add("Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX").format(now.getTime()));
			}
			if (p.reason != null && !p.reason.isEmpty()) {
				lines.add("Reason: " + p.reason);
			}
			if (p.location != null && !p.location.isEmpty()) {
				lines.add("Location: " + p.location);
			}
			BufferedImage image = readImage(app == null ? null : app.getImage(), pdfa);
			float textX = image == null ? 2 : w * 0.4f + 2;
			float textW = w - textX - 2;
			try (PDPageContentStream cs = new PDPageContentStream(doc, as)) {
				if (image != null) {
					PDImageXObject img = LosslessFactory.createFromImage(doc, image);
					float scale = Math.min((w * 0.4f - 4) / image.getWidth(), (h - 4) / image.getHeight());
					float iw = image.getWidth() * scale;
					float ih = image.getHeight() * scale;
					cs.drawImage(img, 2 + (w * 0.4f - 4 - iw) / 2, (h - ih) / 2, iw, ih);
				}
				PDType0Font font;
				try (InputStream in = PadesSignatureGenerator.class.getResourceAsStream(FONT)) {
					font = PDType0Font.load(doc, in, true);
				}
				List<String> shown = new ArrayList<>();
				float size = Math.min(10f, (h - 4) / (lines.size() * 1.2f));
				for (String line : lines) {
					String t = printable(font, line);
					shown.add(t);
					float width = font.getStringWidth(t) / 1000f;
					if (width > 0) {
						size = Math.min(size, textW / width);
					}
				}
				size = Math.max(size, 1f);
				cs.beginText();
				cs.setFont(font, size);
				cs.setNonStrokingColor(Color.BLACK);
				cs.newLineAtOffset(textX, h - 2 - size);
				for (String t : shown) {
					cs.showText(t);
					cs.newLineAtOffset(0, -size * 1.2f);
				}
				cs.endText();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	/** The image, opaque on white when PDF/A is kept; null when absent or unreadable. */
	private static BufferedImage readImage(byte[] data, boolean opaque) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) {
				logger.error("Signature image format not readable; the appearance shows text only");
				return null;
			}
			if (opaque && img.getColorModel().hasAlpha()) {
				BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = rgb.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.drawImage(img, 0, 0, null);
				g.dispose();
				return rgb;
			}
			return img;
		} catch (IOException e) {
			logger.error("Signature image not readable: " + e.getMessage());
			return null;
		}
	}

	/** text with the characters the font cannot show replaced by '?'. */
	private static String printable(PDType0Font font, String text) {
		StringBuilder b = new StringBuilder();
		text.codePoints().forEach(cp -> {
			String c = new String(Character.toChars(cp));
			try {
				font.encode(c);
				b.append(c);
			} catch (IOException | IllegalArgumentException e) {
				b.append('?');
			}
		});
		return b.toString();
	}

	/** signed with a /DSS dictionary (certificates and CRLs) added in a further incremental update. */
	private static byte[] addDss(byte[] signed, ValidationData vd) throws CapiException {
		try (PDDocument doc = load(signed)) {
			COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
			COSDictionary dss = catalog.getCOSDictionary(COSName.getPDFName("DSS"));
			if (dss == null) {
				dss = new COSDictionary();
			}
			COSArray certs = array(dss, "Certs");
			for (X509Certificate c : vd.certs) {
				certs.add(stream(doc, c.getEncoded()));
			}
			COSArray crls = array(dss, "CRLs");
			for (X509CRL c : vd.crls) {
				crls.add(stream(doc, c.getEncoded()));
			}
			dss.setNeedToBeUpdated(true);
			catalog.setItem(COSName.getPDFName("DSS"), dss);
			catalog.setNeedToBeUpdated(true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.saveIncremental(out);
			return out.toByteArray();
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new CapiException("Cannot add the validation data to the PDF: " + e.getMessage(), 3003);
		}
	}

	private static COSArray array(COSDictionary dss, String key) {
		COSArray a = dss.getCOSArray(COSName.getPDFName(key));
		if (a == null) {
			a = new COSArray();
			dss.setItem(COSName.getPDFName(key), a);
		}
		a.setNeedToBeUpdated(true);
		return a;
	}

	private static COSStream stream(PDDocument doc, byte[] data) throws IOException {
		COSStream st = doc.getDocument().createCOSStream();
		try (OutputStream o = st.createOutputStream()) {
			o.write(data);
		}
		st.setNeedToBeUpdated(true);
		return st;
	}

	/** "Given-name Surname" when the subject has both, else its CN. */
	private static String commonName(X509Certificate c) {
		X500Name n = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
		RDN[] given = n.getRDNs(BCStyle.GIVENNAME);
		RDN[] surname = n.getRDNs(BCStyle.SURNAME);
		if (given.length > 0 && surname.length > 0) {
			return IETFUtils.valueToString(given[0].getFirst().getValue()) + " "
					+ IETFUtils.valueToString(surname[0].getFirst().getValue());
		}
		RDN[] cn = n.getRDNs(BCStyle.CN);
		return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : n.toString();
	}
}
