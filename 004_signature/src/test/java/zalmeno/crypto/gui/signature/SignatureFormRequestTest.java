package zalmeno.crypto.gui.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureFormat;
import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.tsl.CertDb;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.tsa.TSAData;
import it.arubapec.ca.pkcs11.card.Card;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HostStandIns;

/**
 * One signature per format with the request the signature form builds (type, mode, level from the
 * time-stamp choice, output names of the file table) and the signing step fills (key store of the
 * card stand-in or of a remote-signature session, PIN, TSA account, trust store for LT), signed by
 * SignatureFacade against the host stand-ins; every output verifies through ValidationFacade.
 */
class SignatureFormRequestTest {

	/**
	 * Inputs, outputs and the ASiC-E container all go in this one temporary folder, so the tests
	 * rely on using distinct file names.
	 */
	private static File dir;
	private static HostStandIns hosts;
	/**
	 * Read once during setup and reused by every signWithCard call.
	 */
	private static KeyStore card;
	private static String cardPin;

	@BeforeAll
	static void hosts() throws Exception {
		dir = Files.createTempDirectory("sign-form").toFile();
		// A work folder already set on the JVM is kept, and this temporary one is used only as a
		// fallback.
		if (System.getProperty(ClientProperties.WORK_FOLDER_PROPERTY) == null) {
			System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, new File(dir, "work").getPath());
		}
		for (String port : new String[] { "stubs.tsaPort", "stubs.rsPort", "stubs.filesPort", "stubs.ldapPort" }) {
			System.setProperty(port, "0");
		}
		hosts = HostStandIns.start(new File(dir, "hosts"));
		ClientProperties p = ClientProperties.getInstance();
		p.set(ServerProperties.TSA_SERVER_ADDRESS, hosts.tsaUrl, ClientProperties.Priority.USER);
		p.set(ServerProperties.TSA_ACCOUNT, HostStandIns.TSA_USER, ClientProperties.Priority.USER);
		p.set(ServerProperties.TSA_PASSWORD, HostStandIns.TSA_PASSWORD, ClientProperties.Priority.USER);
		p.set(ServerProperties.REMOTE_SIGNATURE_SERVER_1, hosts.remoteSignatureUrl, ClientProperties.Priority.USER);
		p.set(ServerProperties.REMOTE_SIGNATURE_DOMAIN, HostStandIns.REMOTE_DOMAIN, ClientProperties.Priority.USER);
		System.setProperty("stubs.cards", hosts.cardsFolder().getPath());
		// Picks the card whose name starts with the first user's fiscal code; if none matches,
		// get() throws NoSuchElementException and setup fails.
		Card first = Card.getCards().stream().filter(c -> c.getName().startsWith(hosts.pki.users.get(0).fiscalCode)).findFirst().get();
		card = first.getKeyStore();
		cardPin = hosts.pki.users.get(0).cardPin;

		// The stand-in root joins the trust store of the validator (loaded now, or earlier by another test).
		ValidationFacade.loadValidator();
		CertDb db = ValidationFacade.getValidatorConfig().getCertDb();
		List<X509Certificate> roots = new ArrayList<>(db.getTrustAnchors());
		roots.addAll(db.getCaCertificates());
		roots.add(hosts.pki.root);
		db.save(roots);
	}

	@AfterAll
	static void stop() {
		hosts.close();
	}

	@Test
	void cadesWithTsdGivesP7mTsd() throws Exception {
		// CAdES keeps the full input name, and TSD appends .tsd to the type extension, which gives
		// doc.txt.p7m.tsd.
		OperationResult<FileToSign> r = signWithCard(formRequest(SignatureType.CADES, SignatureFormat.TSD, file("doc.txt", "testo")));
		assertEquals(StatusLevel.SUCCESS, r.getStatus().getLevel());
		assertValid("doc.txt.p7m.tsd");
	}

	@Test
	void officeDocumentIsConvertedAndSignedPadesLevelT() throws Exception {
		// The test is skipped, not failed, when no executable soffice exists at this path.
		assumeTrue(new File("/usr/bin/soffice").canExecute(), "LibreOffice not installed");
		FileToSign rtf = file("lettera.rtf", "{\\rtf1\\ansi Lettera da firmare.\\par}");
		assertEquals(StatusLevel.SUCCESS, signWithCard(formRequest(SignatureType.PADES, SignatureFormat.T, rtf)).getStatus().getLevel());
		// Level T is checked by requiring at least one time stamp on the first signature.
		assertFalse(assertValid("lettera_signed.pdf").getSignatures().get(0).getTimestamps().isEmpty());
	}

	@Test
	void xadesWithRemoteSignatureRetriesAfterAWrongPin() throws Exception {
		// A null format means level BES with no TSD, and XAdES output is named data_signed.
		SignatureRequest r = formRequest(SignatureType.XADES, null, file("data.xml", "<?xml version=\"1.0\"?><dati><v>1</v></dati>"));
		KeyStore session = remoteSession(hosts.pki.users.get(0).remoteUser, hosts.pki.users.get(0).remotePassword);
		r.setKeyStore(session);
		r.setAlias(Collections.list(session.aliases()).get(0));
		// A wrong PIN must give ERROR and must leave no data_signed.xml behind.
		r.setKeyStorePassword("000000");
		OperationResult<FileToSign> wrong = SignatureFacade.sign(r);
		assertEquals(StatusLevel.ERROR, wrong.getStatus().getLevel());
		assertFalse(new File(dir, "data_signed.xml").exists());

		// The request, session and alias are reused for the retry; only the file's stored result
		// and the password change.
		r.getFileToSigns().get(0).setSignResult(null);
		r.setKeyStorePassword(hosts.pki.users.get(0).remotePin);
		assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(r).getStatus().getLevel());
		assertValid("data_signed.xml");
	}

	@Test
	void asicEGivesOneContainerForTwoFiles() throws Exception {
		// Two inputs must produce the single container asiceFile.asice that formRequest adds for
		// ASiC-E.
		SignatureRequest r = formRequest(SignatureType.ASICE, null, file("a.txt", "uno"), file("b.txt", "due"));
		assertEquals(StatusLevel.SUCCESS, signWithCard(r).getStatus().getLevel());
		assertValid("asiceFile.asice");
	}

	/** The request as SignatureFormController and FilesToSignTable build it; format null = no time stamp. */
	private static SignatureRequest formRequest(SignatureType type, SignatureFormat format, FileToSign... files) {
		SignatureRequest r = new SignatureRequest();
		r.setSignatureType(type);
		// CAdES and PAdES use ENVELOPING mode with the PAdES PDF profile, XAdES uses ENVELOPED,
		// and ASiC-E gets no mode here.
		if (type == SignatureType.CADES || type == SignatureType.PADES) {
			r.setSignatureMode(SignatureMode.ENVELOPING);
			r.setPdfProfile(PdfProfile.PADES);
		} else if (type == SignatureType.XADES) {
			r.setSignatureMode(SignatureMode.ENVELOPED);
		}
		// With TSD, the level comes from the format and applyTsd is also set.
		r.setSignatureLevel(format == null ? SignatureLevel.BES : format.getSignatureLevel());
		r.setApplyTsd(format == SignatureFormat.TSD);
		for (FileToSign f : files) {
			String name = f.getName();
			boolean base = type == SignatureType.PADES || type == SignatureType.XADES;
			// PAdES and XAdES drop the last extension and add _signed: lettera.rtf becomes
			// lettera_signed. Input names must contain a dot, because lastIndexOf returns -1
			// otherwise and substring throws.
			f.setDestinationFileName(base ? name.substring(0, name.lastIndexOf('.')) + "_signed" : name);
			f.setDestinationFileExtension(type.getExtension() + (format == SignatureFormat.TSD ? ".tsd" : ""));
		}
		if (type == SignatureType.ASICE) {
			// The container path is the shared folder plus asiceFile, with the name and extension
			// set apart from the inputs.
			FileToSign container = new FileToSign(dir + File.separator + "asiceFile");
			container.setDestinationFileName("asiceFile");
			container.setDestinationFileExtension(".asice");
			r.setAsiceFileToSign(container);
		}
		// The files are copied into a modifiable list, because List.of returns an unmodifiable
		// one.
		r.setFileToSign(new ArrayList<>(List.of(files)));
		r.setDestinationFolder(dir);
		TSAData tsa = new TSAData();
		tsa.setTSAUrl(hosts.tsaUrl);
		tsa.setTSAUser(HostStandIns.TSA_USER);
		tsa.setTSAPassword(HostStandIns.TSA_PASSWORD);
		r.setTsaData(tsa);
		return r;
	}

	private static OperationResult<FileToSign> signWithCard(SignatureRequest r) {
		r.setKeyStore(card);
		// The card key store is expected to hold its signing key under the alias sign.
		r.setAlias("sign");
		r.setKeyStorePassword(cardPin);
		return SignatureFacade.sign(r);
	}

	/** Logs in as the remote user with the OTP the stand-in service prints when it "sends" one by SMS. */
	private static KeyStore remoteSession(String user, String password) throws Exception {
		RemoteSignatureHandler.setUser(user, password);
		// Standard output is captured only around sendCredentials and is restored in finally, even
		// when the assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			assertEquals("OK", RemoteSignatureHandler.sendCredentials(RemoteSignatureHandler.CredentialType.SMS));
		} finally {
			System.setOut(out);
		}
		// The first six-digit code after "OTP " in the captured output is taken as the one-time
		// password.
		Matcher otp = Pattern.compile("OTP (\\d{6})").matcher(console.toString());
		assertTrue(otp.find());
		return RemoteSignatureHandler.openSession(otp.group(1));
	}

	private static FileToSign file(String name, String content) throws Exception {
		// Writes the content to the shared folder, replacing any file of the same name, and wraps
		// the result.
		return new FileToSign(Files.writeString(new File(dir, name).toPath(), content).toFile());
	}

	private static ValidatedDocument assertValid(String outName) throws Exception {
		File out = new File(dir, outName);
		assertTrue(out.isFile(), outName);
		try (FileInputHandler in = new FileInputHandler(out)) {
			// Validates against the qualified signature profile, passing null for the two
			// remaining arguments.
			ValidatedDocument doc = ValidationFacade.verifyDocument(in, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, null, null);
			// On failure, the assertion message includes the validator's error text.
			assertTrue(doc.isValid(), outName + ": " + doc.getErrorMessage());
			return doc;
		}
	}
}
