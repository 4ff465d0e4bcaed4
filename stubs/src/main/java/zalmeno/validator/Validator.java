// Stand-in for the validation library's validator (zalmeno.validator.Validator): real verification on
// BouncyCastle, PDFBox and the JDK of certificates (chain up to a trust anchor of the local CertDb) and of
// signed documents (p7m attached/detached, PDF, XML, ASiC, TSD, TSR, M7M). It works offline: revocation is
// not checked. One instance may serve several threads at once: it keeps no state per call.
package zalmeno.validator;

import zalmeno.tsl.CertDb;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSignature;
import zalmeno.validator.bean.ValidatedTimestamp;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.parser.utils.ContentSniffer;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.actalis.ellips.capi.certdb.CertDBException;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

public class Validator {

	private final CertDb certDb;
	private final Logger log;

	/**
	 * Loads the trust store of the configuration. A missing or unreadable (corrupt, altered) store gives a
	 * CapiException whose cause is a CertDBException.
	 */
	public Validator(ValidatorConfig cfg, Logger log) throws CapiException {
		this.log = log != null ? log : org.slf4j.LoggerFactory.getLogger(Validator.class);
		CertDb db = cfg == null ? null : cfg.getCertDb();
		if (db == null) {
			CapiException e = new CapiException("no CertDb in the validator configuration", 80004);
			e.initCause(new CertDBException());
			throw e;
		}
		try {
			db.load();
		} catch (CertDBException e) {
			String why = e.getCause() != null ? e.getCause().getMessage() : "unreadable";
			CapiException ce = new CapiException("CertDb " + db.getFile() + ": " + why, 80007);
			ce.initCause(e);
			throw ce;
		}
		this.certDb = db;
	}

	public ValidatedCertificate validate(Certificate certificate, ValidationProfile profile, ValidationDate date) {
		Date d = date == null ? null : date.getDate();
		return new Ctx(this, certDb, null, log, 0).chain(certificate, Collections.emptyList(), d);
	}

	public ValidatedDocument validate(InputHandler<?> in, ValidationProfile profile, ValidationDate date, EventHandlerSelector selector) {
		ValidatedDocument doc = dispatch(Src.of(in), new Ctx(this, certDb, selector, log, 0));
		updateValidationDate(doc, profile, date);
		return doc;
	}

	public ValidatedDocument validate(TransientDocument document, ValidationProfile profile, ValidationDate date) {
		ValidatedDocument doc = dispatch(Src.of(document.getName(), document.getContent()), new Ctx(this, certDb, null, log, 0));
		updateValidationDate(doc, profile, date);
		return doc;
	}

	/**
	 * Judges every signer certificate of the document again at date. A null date (or a ValidationDate without
	 * date) means: at the earliest valid time stamp from a valid TSA over that signature, else now.
	 */
	public void updateValidationDate(ValidatedDocument document, ValidationProfile profile, ValidationDate date) {
		if (document == null) {
			return;
		}
		Date d = date == null ? null : date.getDate();
		for (ValidatedSignature s : document.getSignatures()) {
			applyDate(s, d);
		}
		for (ValidatedDocument inner : document.getInnerDocuments()) {
			updateValidationDate(inner, profile, date);
		}
	}

	private static void applyDate(ValidatedSignature s, Date d) {
		if (s.getSigner() != null) {
			Date at = d;
			if (at == null) {
				for (ValidatedTimestamp t : s.getTimestamps()) {
					if (t.isValid() && t.getTsa() != null && t.getTsa().isValid() && (at == null || t.getGenTime().before(at))) {
						at = t.getGenTime();
					}
				}
			}
			s.getSigner().setValidationDate(at);
		}
		for (ValidatedSignature c : s.getCounterSignatures()) {
			applyDate(c, d);
		}
	}

	// ------------------------------------------------------------------ shared by the checkers

	/** Types the content from its first bytes and runs the matching check; never throws. */
	static ValidatedDocument dispatch(Src src, Ctx ctx) {
		try {
			byte[] all = src.bytes();
			byte[] head = all.length > ContentSniffer.HEAD_SIZE ? java.util.Arrays.copyOf(all, ContentSniffer.HEAD_SIZE) : all;
			String der = ContentSniffer.derId(head, true);
			if (ContentSniffer.OID_SIGNED_DATA.equals(der)) {
				return CmsChecker.checkP7m(src, ctx);
			} else if (ContentSniffer.OID_TIMESTAMPED_DATA.equals(der)) {
				return CmsChecker.checkTsd(src, ctx);
			} else if (ContentSniffer.OID_TSTINFO.equals(der)) {
				return CmsChecker.checkTsr(src, ctx);
			} else if (ContentSniffer.isPdf(head)) {
				return PdfChecker.check(src, ctx);
			} else if (ContentSniffer.isXml(head)) {
				return XmlChecker.checkDocument(src, ctx);
			} else if (ContentSniffer.isZip(head)) {
				return AsicChecker.check(src, ctx);
			} else if (ContentSniffer.isM7M(head)) {
				return CmsChecker.checkM7m(src, ctx);
			}
			return new ValidatedDocument(src.name, ValidatedDocument.UNSIGNED, null, null, null, all, null);
		} catch (Exception | StackOverflowError e) {
			ctx.log.debug("validation of {} failed", src.name, e);
			return error(src, ValidatedDocument.UNSIGNED, "cannot check the document: " + e.getMessage());
		}
	}

	/** Validates content found inside a container and keeps it when it is itself signed or time-stamped. */
	static void addInner(List<ValidatedDocument> inner, String name, byte[] content, Ctx ctx) {
		Ctx d = ctx.deeper();
		if (content == null || d == null) {
			return;
		}
		ValidatedDocument doc = dispatch(Src.of(name, content), d);
		if (!ValidatedDocument.UNSIGNED.equals(doc.getType())) {
			inner.add(doc);
		}
	}

	static ValidatedDocument error(Src src, String type, String message) {
		return new ValidatedDocument(src.name, type, new ArrayList<>(), null, null, null, message);
	}
}
