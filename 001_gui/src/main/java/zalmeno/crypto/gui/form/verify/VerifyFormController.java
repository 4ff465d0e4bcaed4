package zalmeno.crypto.gui.form.verify;

import zalmeno.crypto.gui.MainWindowController;
import zalmeno.crypto.gui.events.EventFileSelector;
import zalmeno.crypto.gui.events.FixedEvent;
import zalmeno.crypto.gui.form.certificatedetails.CertificateDetailsFormController;
import zalmeno.crypto.gui.form.draganddrop.DragAndDropArea;
import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.DocumentsToValidate;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.SignatureFormController;
import zalmeno.crypto.gui.signature.models.FilesToSignHandler;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.Listener;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSignature;
import zalmeno.validator.bean.ValidatedTimestamp;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.text.StringEscapeUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Verify form: signed files chosen or dropped (p7m, p7s, pdf, xml, asics/asice, tsd, tsr, m7m) go
 * to DocumentsToValidate and are verified off the UI thread through
 * ValidationFacade.verifyDocument; the content of a detached signature is taken from the other
 * listed files or asked through EventFileSelector. Each document shows whether it is valid and,
 * for each signature, the signer, whether it is valid, the signing time and the time stamps, as the
 * Verification settings say: SHOW_FEA "false" hides non-qualified signatures, SHOW_COMPRESSED
 * "false" adds the reasons, the time-stamp authorities and a heading per contained document, and
 * SHOW_COMPRESSED_INTERMEDIATE "false" lists every certificate above the signer instead of its
 * issuer only. Details opens the signer's certificate (CertificateDetailsFormController); Add
 * signature and Counter-sign hand the file to the Sign form of the main window through its
 * external-operation API, and the screen comes back here, with the file verified again, when that
 * operation ends.
 */
public class VerifyFormController extends CGController {

	private static final EllipsLogger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/form/verify/i18n/verify");
	private static final String[] FILTERS = { "*.p7m;*.p7s;*.pdf;*.xml;*.asics;*.asice;*.tsd;*.tsr;*.m7m", "*.*" };
	private static final ValidationProfile PROFILE = ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE;

	/** The outcome of verifying one listed file. */
	static final class VerifiedFile {
		final File file;
		/** Null when the file could not be verified (error). */
		final ValidatedDocument document;
		final String error;
		/** The file served as the content of a detached signature of the same batch. */
		boolean content;

		VerifiedFile(File file, ValidatedDocument document, String error) {
			this.file = file;
			this.document = document;
			this.error = error;
		}
	}

	/** A signature as the report shows it: its depth (0 or counter-signature level) and path. */
	static final class ShownSignature {
		final ValidatedSignature signature;
		final ValidatedSignature counterSigned;
		/** Signer path for a counter-signature: "0" first signer, "0/1" its second counter-signer. */
		final String path;
		final int depth;

		ShownSignature(ValidatedSignature signature, ValidatedSignature counterSigned, String path, int depth) {
			this.signature = signature;
			this.counterSigned = counterSigned;
			this.path = path;
			this.depth = depth;
		}
	}

	private final String containerId;
	private final DocumentsToValidate documents = DocumentsToValidate.getInstance();
	/** Outcome of each listed file; absent while the file waits for verification. */
	private final Map<File, VerifiedFile> results = new ConcurrentHashMap<>();
	private final ExecutorService verifier = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "verify-documents");
		t.setDaemon(true);
		return t;
	});

	private DragAndDropArea dragAndDropArea;
	private DivContainer resultArea;
	private DivContainer documentsList;
	private DivContainer stepContainer;
	private volatile SignatureFormController externalSign;
	private int elementCounter = 0;

	public VerifyFormController(BaseController controller, String containerId, List<String> styles) {
		super("/zalmeno/crypto/gui/form/verify/VerifyForm.html", styles, controller);
		this.containerId = containerId == null ? "verify_mainContainer" : containerId;
	}

	@Override
	public void documentOnLoad() {
		try {
			view.startBuffering();
			dragAndDropArea = new DragAndDropArea("verify_mainContainer", view, this,
					i18n.get("verify_form__drag_drop__line_1"));
			dragAndDropArea.onClickEvent(this::browseFiles);
			dragAndDropArea.onDropEvent(event -> addFiles(event.getFileList()));

			resultArea = new DivContainer("verify_resultArea", "verify_mainContainer", view);
			resultArea.addClass("verify_resultArea");
			resultArea.setVisible(false);
			DivContainer toolbar = new DivContainer("verify_toolbar", resultArea, view);
			toolbar.addClass("verify_toolbar");
			DivContainer title = new DivContainer("verify_title", toolbar, view);
			title.addClass("verify_title");
			title.setInnerHTML(i18n.get("verify_form__title"));
			Button clear = new Button("verify_clearButton", toolbar, view, () -> i18n.get("verify_form__button__clear"));
			clear.addClass("cg-button-secondary");
			clear.onClick(event -> documents.clear());
			documentsList = new DivContainer("verify_documents", resultArea, view);
			documentsList.addClass("verify_documents");

			stepContainer = new DivContainer("verify_stepContainer", containerId, view);
			stepContainer.addClass("stepContainer");
			stepContainer.addClass("stepContainerTextAlignCenter");
			Image loading = new Image("verify_stepContainer_loadingImage", stepContainer, view);
			loading.setSource(ImageHandler.retrieveBase64Image("loader_as20.gif"));
			loading.addClass("verify_loading");
			stepContainer.setVisible(false);
			view.stopBuffering();

			// Saved settings may change the report (Verification settings, time zone, language).
			FixedEvent.addSaveConfigurationEvent(this::verifyListed);
			documents.addListener(new Listener<List<File>>() {
				@Override
				public void notify(List<File> files) {
					verifyListed();
				}
			});
			verifyListed();
		} catch (Throwable th) {
			log.error(th.getMessage(), th);
		}
	}

	/** Shown again: the report follows the Verification settings; a pending add/counter-sign ends. */
	@Override
	public void refresh() {
		SignatureFormController sign = externalSign;
		if (sign != null) {
			// The user left the Sign form through the menu: its external operation is cancelled.
			sign.recoverPanelFromExternalOperation();
		}
		verifyListed();
	}

	// ------------------------------------------------------------------ files

	private void browseFiles() {
		FileDialog fd = new FileDialog(view, i18n.get("verify_form__file_browse"), FILTERS);
		List<String> paths = fd.showOpenDialog(true);
		if (paths != null) {
			addFiles(paths.toArray(new String[0]));
		}
	}

	/** Files and the files of folders (walked) join the list; files already listed are skipped. */
	private void addFiles(String[] paths) {
		if (paths == null) {
			return;
		}
		List<File> files = new ArrayList<>();
		for (File f : FileSystemUtils.getFilesFromPath(paths)) {
			files.add(f.getAbsoluteFile());
		}
		if (!files.isEmpty()) {
			documents.addAll(files);
		}
	}

	/**
	 * Verifies, on the verifier thread, the listed files that have no outcome yet, then redraws the
	 * list. Outcomes of files no longer listed are dropped.
	 */
	private void verifyListed() {
		verifier.execute(() -> {
			try {
				List<File> listed = documents.getDocuments();
				results.keySet().retainAll(new HashSet<>(listed));
				List<File> pending = new ArrayList<>();
				for (File f : listed) {
					if (!results.containsKey(f)) {
						pending.add(f);
					}
				}
				if (!pending.isEmpty()) {
					showLoading(true);
					try {
						for (VerifiedFile outcome : verify(pending)) {
							results.put(outcome.file, outcome);
						}
					} finally {
						showLoading(false);
					}
				}
				render();
			} catch (Throwable th) {
				log.error(th.getMessage(), th);
			}
		});
	}

	/**
	 * Verifies the files one by one. The content a detached signature asks for is matched among
	 * all listed files (and these), else asked through a file dialog on this form's view; answers
	 * hold for the whole batch. Blocks: not for the UI thread.
	 */
	List<VerifiedFile> verify(List<File> files) {
		Set<File> candidates = new LinkedHashSet<>(documents.getDocuments());
		candidates.addAll(files);
		List<InputHandler> handlers = new ArrayList<>();
		for (File f : candidates) {
			handlers.add(new FileInputHandler(f));
		}
		Map<EventFileSelector.ByteArray, InputHandler> answers = new HashMap<>();
		EventFileSelector selector = new EventFileSelector(handlers, answers, view);
		List<VerifiedFile> out = new ArrayList<>();
		try {
			for (File f : files) {
				try (FileInputHandler in = new FileInputHandler(f)) {
					out.add(new VerifiedFile(f, ValidationFacade.verifyDocument(in, PROFILE, null, selector), null));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					out.add(new VerifiedFile(f, null, e.getMessage()));
				} catch (ExecutionException | IOException | RuntimeException e) {
					log.error("Verification of " + f + " failed", e);
					out.add(new VerifiedFile(f, null, e.getMessage() == null ? e.toString() : e.getMessage()));
				}
			}
			Set<File> contents = new HashSet<>();
			for (InputHandler h : answers.values()) {
				if (h instanceof FileInputHandler) {
					contents.add(((FileInputHandler) h).getFile().getAbsoluteFile());
				}
			}
			for (VerifiedFile v : out) {
				v.content = contents.contains(v.file.getAbsoluteFile());
			}
		} finally {
			Set<InputHandler> all = new HashSet<>(handlers);
			all.addAll(answers.values());
			for (InputHandler h : all) {
				try {
					if (h != null) {
						h.close();
					}
				} catch (IOException e) {
					log.debug("close: {}", e.getMessage());
				}
			}
		}
		return out;
	}

	private void showLoading(boolean on) {
		if (stepContainer == null) {
			return;
		}
		view.setDragAndDropEnabled(!on);
		stepContainer.setVisible(on);
	}

	// ------------------------------------------------------------------ report

	/** Redraws the list of documents from the outcomes, in list order. */
	private synchronized void render() {
		if (documentsList == null) {
			return;
		}
		List<File> listed = documents.getDocuments();
		view.startBuffering();
		documentsList.setInnerHTML("");
		for (File f : listed) {
			VerifiedFile outcome = results.get(f);
			if (outcome != null) {
				renderDocument(outcome);
			}
		}
		if (listed.isEmpty()) {
			resultArea.setVisible(false);
			dragAndDropArea.setLoadStyle();
		} else {
			resultArea.setVisible(true);
			dragAndDropArea.setSignatureLikeStyle();
		}
		view.stopBuffering();
	}

	private void renderDocument(VerifiedFile outcome) {
		String id = "verify_doc_" + (elementCounter++);
		ValidatedDocument doc = outcome.document;
		DivContainer box = new DivContainer(id, documentsList, view);
		box.addClass("verify_document");
		DivContainer head = new DivContainer(id + "_head", box, view);
		head.addClass("verify_documentHead");
		Image icon = new Image(id + "_icon", head, view);
		icon.addClass("icon_iconFile");
		try {
			icon.setSource(ImageHandler.retrieveSystemIcon(outcome.file, outcome.file.getName()));
		} catch (IOException e) {
			log.debug("icon: {}", e.getMessage());
		}
		DivContainer text = new DivContainer(id + "_text", head, view);
		text.addClass("verify_documentText");
		String status;
		if (doc == null || doc.getErrorMessage() != null) {
			String why = doc == null ? outcome.error : doc.getErrorMessage();
			status = line("verify_documentStatus verify_ko", i18n.get("verify_form__document_error", why));
		} else if (ValidatedDocument.UNSIGNED.equals(doc.getType())) {
			status = line("verify_documentStatus verify_muted", i18n.get(outcome.content
					? "verify_form__document_content" : "verify_form__document_unsigned"));
		} else if (doc.isValid()) {
			status = line("verify_documentStatus verify_ok", i18n.get("verify_form__document_valid"));
		} else {
			status = line("verify_documentStatus verify_ko", i18n.get("verify_form__document_invalid"));
		}
		text.setInnerHTML(line("verify_documentName", outcome.file.getName()) + status);
		text.setAttribute("title", outcome.file.getAbsolutePath());

		DivContainer buttons = new DivContainer(id + "_buttons", head, view);
		buttons.addClass("verify_buttons");
		SignatureType addType = addSignatureType(doc);
		if (addType != null && parentController instanceof MainWindowController) {
			Button add = new Button(id + "_add", buttons, view, () -> i18n.get("verify_form__button__add_signature"));
			add.addClass("cg-button-secondary");
			add.onClick(event -> startExternalSignature(outcome.file, addType, null));
		}
		Button remove = new Button(id + "_remove", buttons, view, () -> i18n.get("verify_form__button__remove"));
		remove.addClass("cg-button-secondary");
		remove.onClick(event -> documents.remove(outcome.file));

		if (doc != null && !ValidatedDocument.UNSIGNED.equals(doc.getType())) {
			boolean counterSignable = addType == SignatureType.CADES && parentController instanceof MainWindowController;
			renderLevel(doc, box, id, counterSignable ? outcome.file : null, true);
		}
	}

	/**
	 * The signatures and time stamps of one level of the document, then those of the documents it
	 * contains. counterSignFile: the file whose signatures may be counter-signed (top level only).
	 */
	private void renderLevel(ValidatedDocument doc, DivContainer box, String id, File counterSignFile, boolean top) {
		boolean compact = !"false".equals(setting(UserProperties.SHOW_COMPRESSED));
		if (!top && !compact) {
			DivContainer heading = new DivContainer(id + "_heading", box, view);
			heading.addClass("verify_innerHeading");
			heading.setInnerHTML(escape(i18n.get("verify_form__inner_document", doc.getName() + " (" + doc.getType() + ")")));
		}
		List<ShownSignature> shown = shownSignatures(doc);
		int n = 0;
		for (ShownSignature s : shown) {
			renderSignature(s, box, id + "_sig" + (n++), counterSignFile, compact);
		}
		int hidden = countSignatures(doc) - shown.size();
		if (hidden > 0) {
			DivContainer note = new DivContainer(id + "_hidden", box, view);
			note.addClass("verify_note");
			note.setInnerHTML(escape(i18n.get("verify_form__hidden_not_qualified", hidden)));
		}
		for (ValidatedTimestamp t : doc.getTimestamps()) {
			DivContainer row = new DivContainer(id + "_ts" + (n++), box, view);
			row.addClass("verify_signature");
			Image icon = new Image(row.getId() + "_icon", row, view);
			icon.addClass("verify_statusIcon");
			icon.setSource(ImageHandler.retrieveBase64Image(t.isValid() ? "success.svg" : "error.svg"));
			DivContainer text = new DivContainer(row.getId() + "_text", row, view);
			text.addClass("verify_signatureText");
			text.setInnerHTML(timestampLines(t, compact));
		}
		int inner = 0;
		for (ValidatedDocument d : doc.getInnerDocuments()) {
			renderLevel(d, box, id + "_in" + (inner++), null, false);
		}
	}

	private void renderSignature(ShownSignature shown, DivContainer box, String id, File counterSignFile, boolean compact) {
		ValidatedSignature s = shown.signature;
		DivContainer row = new DivContainer(id, box, view);
		row.addClass("verify_signature");
		row.setStyle("paddingLeft", (12 + 28 * shown.depth) + "px");
		boolean valid = s.isValid() && s.getTimestamps().stream().allMatch(ValidatedTimestamp::isValid);
		Image icon = new Image(id + "_icon", row, view);
		icon.addClass("verify_statusIcon");
		icon.setSource(ImageHandler.retrieveBase64Image(valid ? "success.svg" : "error.svg"));

		StringBuilder html = new StringBuilder();
		html.append(line("verify_signer", signerName(s.getSigner())));
		String state = i18n.get(s.isValid() ? "verify_form__signature_valid" : "verify_form__signature_invalid") + " - "
				+ i18n.get(s.isQualified() ? "verify_form__qualified" : "verify_form__not_qualified");
		html.append(line("verify_line " + (s.isValid() ? "verify_ok" : "verify_ko"), state));
		if (shown.counterSigned != null) {
			html.append(line("verify_line", i18n.get("verify_form__counter_signature", signerName(shown.counterSigned.getSigner()))));
		}
		html.append(line("verify_line", s.getSigningTime() == null ? i18n.get("verify_form__no_signing_time")
				: i18n.get("verify_form__signing_time", formatDate(s.getSigningTime()))));
		for (ValidatedTimestamp t : s.getTimestamps()) {
			html.append(timestampLines(t, compact));
		}
		html.append(chainLines(s.getSigner()));
		if (!compact) {
			if (!s.isContentFound()) {
				html.append(line("verify_line verify_ko", i18n.get("verify_form__content_missing")));
			} else if (s.getErrorMessage() != null) {
				html.append(line("verify_line verify_ko", i18n.get("verify_form__reason", s.getErrorMessage())));
			}
		}
		DivContainer text = new DivContainer(id + "_text", row, view);
		text.addClass("verify_signatureText");
		text.setInnerHTML(html.toString());

		DivContainer buttons = new DivContainer(id + "_buttons", row, view);
		buttons.addClass("verify_buttons");
		if (s.getSigner() != null) {
			Button details = new Button(id + "_details", buttons, view, () -> i18n.get("verify_form__button__details"));
			details.addClass("cg-button-secondary");
			details.onClick(event -> openCertificateDetails(s.getSigner()));
		}
		if (counterSignFile != null) {
			Button counter = new Button(id + "_counter", buttons, view, () -> i18n.get("verify_form__button__counter_sign"));
			counter.addClass("cg-button-secondary");
			counter.onClick(event -> startExternalSignature(counterSignFile, SignatureType.CADES, shown.path));
		}
	}

	/** The time stamp's time and state; the TSA (and the reason when invalid) in the full report. */
	private static String timestampLines(ValidatedTimestamp t, boolean compact) {
		String time = t.getGenTime() == null ? "-" : formatDate(t.getGenTime());
		String state = i18n.get(t.isValid() ? "verify_form__valid" : "verify_form__invalid");
		String cls = "verify_line " + (t.isValid() ? "verify_ok" : "verify_ko");
		if (compact || t.getTsa() == null) {
			return line(cls, i18n.get("verify_form__timestamp", time, state));
		}
		String text = line(cls, i18n.get("verify_form__timestamp_tsa", time, t.getTsa().getCertName(), state));
		if (!t.isValid() && t.getErrorMessage() != null) {
			text += line("verify_line verify_ko", i18n.get("verify_form__reason", t.getErrorMessage()));
		}
		return text;
	}

	/**
	 * The certificates above the signer: its issuer only (SHOW_COMPRESSED_INTERMEDIATE not
	 * "false"), or every one with its state.
	 */
	private static String chainLines(ValidatedCertificate signer) {
		if (signer == null || signer.getIssuer() == null) {
			return "";
		}
		if (!"false".equals(setting(UserProperties.SHOW_COMPRESSED_INTERMEDIATE))) {
			return line("verify_line", i18n.get("verify_form__issuer", signer.getIssuer().getCertName()));
		}
		StringBuilder sb = new StringBuilder();
		for (ValidatedCertificate c = signer.getIssuer(); c != null; c = c.getIssuer()) {
			sb.append(line("verify_line " + (c.isValid() ? "" : "verify_ko"), i18n.get("verify_form__chain_certificate",
					c.getCertName(), i18n.get(c.isValid() ? "verify_form__chain_valid" : "verify_form__chain_invalid"))));
		}
		return sb.toString();
	}

	/**
	 * The signatures of one level as shown, each followed by its counter-signatures; with SHOW_FEA
	 * "false" the non-qualified ones (and what hangs below them) are left out.
	 */
	static List<ShownSignature> shownSignatures(ValidatedDocument doc) {
		boolean showNotQualified = !"false".equals(setting(UserProperties.SHOW_FEA));
		List<ShownSignature> out = new ArrayList<>();
		List<ValidatedSignature> signatures = doc.getSignatures();
		for (int i = 0; i < signatures.size(); i++) {
			addShown(out, signatures.get(i), null, String.valueOf(i), 0, showNotQualified);
		}
		return out;
	}

	private static void addShown(List<ShownSignature> out, ValidatedSignature s, ValidatedSignature counterSigned, String path,
			int depth, boolean showNotQualified) {
		if (!showNotQualified && !s.isQualified()) {
			return;
		}
		out.add(new ShownSignature(s, counterSigned, path, depth));
		List<ValidatedSignature> counters = s.getCounterSignatures();
		for (int i = 0; i < counters.size(); i++) {
			addShown(out, counters.get(i), s, path + "/" + i, depth + 1, showNotQualified);
		}
	}

	private static int countSignatures(ValidatedDocument doc) {
		int n = 0;
		List<ValidatedSignature> todo = new ArrayList<>(doc.getSignatures());
		while (!todo.isEmpty()) {
			ValidatedSignature s = todo.remove(todo.size() - 1);
			n++;
			todo.addAll(s.getCounterSignatures());
		}
		return n;
	}

	/** The signature type an added signature takes: CAdES on a p7m holding its content, PAdES, XAdES. */
	private static SignatureType addSignatureType(ValidatedDocument doc) {
		if (doc == null || doc.getErrorMessage() != null) {
			return null;
		}
		switch (doc.getType()) {
			case "p7m":
				return doc.getContent() != null ? SignatureType.CADES : null;
			case "pdf":
				return SignatureType.PADES;
			case "xml":
				return SignatureType.XADES;
			default:
				return null;
		}
	}

	// ------------------------------------------------------------------ certificate details

	private void openCertificateDetails(ValidatedCertificate certificate) {
		view.setDragAndDropEnabled(false);
		DivContainer host = new DivContainer("verify_certificateDetailsHost", containerId, view);
		try {
			CertificateDetailsFormController details = new CertificateDetailsFormController(host, certificate, view, log);
			details.onClose(() -> {
				details.remove();
				host.remove();
				view.setDragAndDropEnabled(true);
			});
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			host.remove();
			view.setDragAndDropEnabled(true);
		}
	}

	// ------------------------------------------------------------------ add signature, counter-sign

	/**
	 * Shows the main window's Sign form locked to one file and one type, for an added signature
	 * (counterSignPath null) or a counter-signature of the signer at that path. The signed file
	 * replaces the source; when the Sign form ends the operation (signed or cancelled) this screen
	 * comes back and verifies the file again.
	 */
	private void startExternalSignature(File file, SignatureType type, String counterSignPath) {
		if (!(parentController instanceof MainWindowController) || externalSign != null) {
			return;
		}
		MainWindowController main = (MainWindowController) parentController;
		CGController form = main.showSignForm();
		if (!(form instanceof SignatureFormController)) {
			return;
		}
		SignatureFormController sign = (SignatureFormController) form;
		externalSign = sign;
		sign.changeStatus(true);
		sign.setPreselectedSignType(type);
		if (counterSignPath == null) {
			sign.setIsAddSignature(true);
		} else {
			sign.setIsCounterSignature(true);
			sign.setRequestPath(counterSignPath);
		}
		sign.setOnCloseCallback(() -> endExternalSignature(sign, main, file));
		sign.lockDragAndDrop();
		FilesToSignHandler.getInstance().reset(List.of(fileToSign(file, type)));
	}

	private void endExternalSignature(SignatureFormController sign, MainWindowController main, File file) {
		sign.setOnCloseCallback(null);
		sign.unlockDragAndDrop();
		externalSign = null;
		// After a cancel the file is still in the Sign form's list.
		FilesToSignHandler.getInstance().clear();
		results.remove(file);
		main.openVerify();
		verifyListed();
	}

	/** The file to sign, named so that the output replaces it (the type's extension kept once). */
	static FileToSign fileToSign(File file, SignatureType type) {
		FileToSign toSign = new FileToSign(file);
		String name = file.getName();
		String extension = type.getExtension();
		boolean hasExtension = name.toLowerCase(Locale.ROOT).endsWith(extension) && name.length() > extension.length();
		toSign.setDestinationFileName(hasExtension ? name.substring(0, name.length() - extension.length()) : name);
		toSign.setDestinationFileExtension(extension);
		return toSign;
	}

	// ------------------------------------------------------------------ helpers

	private static String setting(zalmeno.crypto.gui.utils.Property property) {
		return ClientProperties.getInstance().get(property, "true");
	}

	/** Signer as "Given-name Surname (common name)" when the subject has both names, else the common name. */
	private static String signerName(ValidatedCertificate certificate) {
		if (certificate == null || certificate.getCert() == null) {
			return i18n.get("verify_form__signer_unknown");
		}
		String cn = certificate.getCertName();
		try {
			X500Name subject = X500Name.getInstance(certificate.getCert().getInternalCert().getSubjectX500Principal().getEncoded());
			String given = first(subject, BCStyle.GIVENNAME);
			String surname = first(subject, BCStyle.SURNAME);
			if (given != null && surname != null) {
				return given + " " + surname + (cn == null || cn.isEmpty() ? "" : " (" + cn + ")");
			}
		} catch (RuntimeException e) {
			log.debug("subject: {}", e.getMessage());
		}
		return cn;
	}

	private static String first(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length > 0 && rdns[0].getFirst() != null ? IETFUtils.valueToString(rdns[0].getFirst().getValue()) : null;
	}

	/** Date and time in the zone of the settings (UserProperties.TIME_ZONE), else the system's. */
	private static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		String zone = ClientProperties.getInstance().get(UserProperties.TIME_ZONE, "");
		if (!zone.isEmpty()) {
			format.setTimeZone(TimeZone.getTimeZone(zone));
		}
		return format.format(date);
	}

	private static String line(String cssClass, String text) {
		return "<div class=\"" + cssClass + "\">" + escape(text) + "</div>";
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeHtml4(text == null ? "" : text);
	}
}
