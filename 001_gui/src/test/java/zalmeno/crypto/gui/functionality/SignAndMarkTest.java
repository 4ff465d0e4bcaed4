/*
 * Starts a local HTTP server on a free port with two contexts: one answers each request with a
 * freshly issued CRL from the test PKI, and the other issues time-stamp tokens only for the
 * expected basic-auth header. Setup then loads the first user's signing PKCS#12 with that user's
 * card PIN. The tests call sign(), which fills one SignatureRequest per format and passes it to
 * SignatureFacade, and mark(), which builds a TimeStampRequest for TimestampFacade. They check the
 * written files with BouncyCastle, PDFBox, the XML digital signature API and java.util.zip. The
 * server, key store, PIN and output folder are static and shared by all tests.
 */
package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.model.TimeStampRequest;
import zalmeno.tsl.CertDb;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.ellips.capi.tsa.TSAException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.TestPki;

/**
 * Signs one file in each format through SignatureFacade and time-stamps files through
 * TimestampFacade, against a local RFC 3161 responder (basic auth) that also serves the root CRL.
 */
class SignAndMarkTest {

    @TempDir
    static Path dir;
    static HttpServer server;
    static TestPki pki;
    static KeyStore keyStore;
    /**
     * Mutable on purpose: sign() reads it on every call, and the wrong-PIN test swaps it and then
     * puts it back.
     */
    static String pin;

    @BeforeAll
    static void pkiAndTsa() throws Exception {
        System.setProperty("cryptogui.workFolder", dir.resolve("work").toString());
        // Port 0 lets the system pick a free port, read back below for the base address; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The CRL location handed to the PKI points at this server's /crl context.
        pki = TestPki.loadOrCreate(dir.toFile(), base + "/crl");
        server.createContext("/crl", ex -> {
            try {
                // A new CRL is issued on each request rather than cached.
                byte[] crl = pki.issueCrl().getEncoded();
                ex.sendResponseHeaders(200, crl.length);
                ex.getResponseBody().write(crl);
            } catch (Exception e) {
                // Any failure answers 500 with no body; a length of -1 means no response body.
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        server.createContext("/tsa", ex -> {
            // The only credentials accepted are user tsa with password tsa-pw, Base64-encoded in
            // the standard Basic scheme.
            String expected = "Basic " + Base64.getEncoder().encodeToString("tsa:tsa-pw".getBytes(StandardCharsets.UTF_8));
            try {
                if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    // A missing or different header gets 401 with no body, and that is how
                    // tsa("wrong") is refused.
                    ex.sendResponseHeaders(401, -1);
                } else {
                    DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build()
                            .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
                    // Each token is signed with SHA256withRSA using the PKI's TSA key and carries
                    // TestPki.TSA_POLICY as its policy, even though tsa() leaves the requested
                    // policy empty.
                    TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                            .build("SHA256withRSA", pki.tsaKey, pki.tsaCert), sha256, new ASN1ObjectIdentifier(TestPki.TSA_POLICY));
                    tokens.addCertificates(new JcaCertStore(List.of(pki.tsaCert)));
                    // TSPAlgorithms.ALLOWED accepts requests hashed with any digest in
                    // BouncyCastle's allowed set, and System.nanoTime() supplies the token serial
                    // number.
                    byte[] reply = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                            .generate(new org.bouncycastle.tsp.TimeStampRequest(ex.getRequestBody().readAllBytes()),
                                    BigInteger.valueOf(System.nanoTime()), new Date())
                            .getEncoded();
                    ex.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
                    ex.sendResponseHeaders(200, reply.length);
                    ex.getResponseBody().write(reply);
                }
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        server.start();
        TestPki.User user = pki.users.get(0);
        pin = user.cardPin;
        keyStore = KeyStore.getInstance("PKCS12");
        // The same card PIN opens the user's signing PKCS#12 file, whose key sign() uses under
        // alias "sign".
        try (FileInputStream in = new FileInputStream(user.signP12)) {
            keyStore.load(in, pin.toCharArray());
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Points the TSA settings at this server's /tsa context with user tsa and the given password;
     * only "tsa-pw" passes the server's check.
     */
    static TSAData tsa(String password) {
        TSAData d = new TSAData();
        d.setTSAUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/tsa");
        d.setTSAUser("tsa");
        d.setTSAPassword(password);
        d.setTSAPolicy("");
        return d;
    }

    /**
     * Writes the file only when content is not null. A null content reuses an existing file, for
     * example out/doc.txt.p7m when it gets another signature or a counter-signature. The output
     * name is destName plus destExt, e.g. doc.txt + .p7m.
     */
    static FileToSign file(String name, String content, String destName, String destExt) throws Exception {
        Path p = dir.resolve(name);
        if (content != null) {
            Files.writeString(p, content);
        }
        FileToSign f = new FileToSign(p.toFile());
        f.setDestinationFileName(destName);
        f.setDestinationFileExtension(destExt);
        return f;
    }

    /** A one-page PDF to be signed into destName.pdf. */
    static FileToSign pdf(String name, String destName) throws Exception {
        // file() with null content writes nothing, so PDFBox creates the document here as one
        // blank page saved at the source path.
        FileToSign pdf = file(name, null, destName, ".pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        return pdf;
    }

    /**
     * Every request signs with the shared key store, alias and PIN and time-stamps with the local
     * TSA. XAdES is enveloped and the other formats are enveloping. CAdES asks for level LT with a
     * CertDb in dir, and PAdES asks for level T. ASiC-E adds the container bundle.asice. Only
     * NEW_SIGN sets a destination folder, so added signatures and counter-signatures rewrite the
     * input file in place. signerPath chooses which existing signer gets counter-signed.
     */
    static Status sign(SignatureFacade.SignatureType type, SignatureOperation op, String signerPath, FileToSign... files)
            throws Exception {
        SignatureRequest r = new SignatureRequest();
        r.setSignatureType(type);
        r.setSignatureMode(type == SignatureFacade.SignatureType.XADES ? SignatureMode.ENVELOPED : SignatureMode.ENVELOPING);
        r.setSigantureOpertation(op);
        r.setSignerPath(signerPath);
        r.setKeyStore(keyStore);
        r.setAlias("sign");
        r.setKeyStorePassword(pin);
        // Copied into an ArrayList instead of handing over the fixed-size list that List.of
        // returns.
        r.setFileToSign(new ArrayList<>(List.of(files)));
        r.setTsaData(tsa("tsa-pw"));
        if (type == SignatureFacade.SignatureType.CADES) {
            r.setSignatureLevel(SignatureLevel.LT);
            r.setCertDb(new CertDb(dir.resolve("certdb.txt").toFile()));
        } else if (type == SignatureFacade.SignatureType.PADES) {
            r.setSignatureLevel(SignatureLevel.T);
        }
        if (type == SignatureFacade.SignatureType.ASICE) {
            r.setAsiceFileToSign(file("bundle", null, "bundle", ".asice"));
        }
        if (op == SignatureOperation.NEW_SIGN) {
            // createDirectories does not fail when out already exists, so repeated NEW_SIGN calls
            // can share it.
            r.setDestinationFolder(Files.createDirectories(dir.resolve("out")).toFile());
        }
        return SignatureFacade.sign(r).getStatus();
    }

    /** Every signer (and counter-signer) verifies; time stamps match their signature value. */
    static int verifyCms(CMSSignedData sd, java.util.Collection<SignerInformation> signers) throws Exception {
        int n = 0;
        for (SignerInformation si : signers) {
            // Takes the first certificate that matches the signer ID; if the CMS does not carry
            // that certificate, next() throws and the test fails.
            X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            Attribute ts = si.getUnsignedAttributes() == null ? null
                    : si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (ts != null) {
                TimeStampToken token = new TimeStampToken(new CMSSignedData(ts.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(pki.tsaCert));
                // A signature time stamp covers the signature value, so the token's imprint must
                // equal the SHA-256 of si.getSignature().
                assertArrayEquals(sha256(si.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
            }
            // Counter-signatures hang under their parent signer rather than in the top-level list,
            // so they are reached only through this recursion.
            n += 1 + verifyCms(sd, si.getCounterSignatures().getSigners());
        }
        return n;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    @Test
    void cadesNewAddAndCounterSign() throws Exception {
        FileToSign txt = file("doc.txt", "da firmare", "doc.txt", ".p7m");
        assertEquals(StatusLevel.SUCCESS, sign(SignatureFacade.SignatureType.CADES, SignatureOperation.NEW_SIGN, null, txt).getLevel());
        Path p7m = dir.resolve("out/doc.txt.p7m");
        CMSSignedData sd = new CMSSignedData(Files.readAllBytes(p7m));
        assertArrayEquals("da firmare".getBytes(StandardCharsets.UTF_8), (byte[]) sd.getSignedContent().getContent());
        assertEquals(1, verifyCms(sd, sd.getSignerInfos().getSigners()));
        // LT: the time stamp, the root and the root's CRL travel with the signature.
        assertEquals(1, sd.getCRLs().getMatches(null).size());
        assertTrue(sd.getCertificates().getMatches(null).size() >= 3);

        // A parallel signature, then a counter-signature of the second signer, both in place.
        assertEquals(StatusLevel.SUCCESS, sign(SignatureFacade.SignatureType.CADES, SignatureOperation.ADD_SIGN, null,
                file("out/doc.txt.p7m", null, "doc.txt", ".p7m")).getLevel());
        // Signer path "1" ends up under the second top-level signer, as the check on top.get(1)
        // below shows.
        assertEquals(StatusLevel.SUCCESS, sign(SignatureFacade.SignatureType.CADES, SignatureOperation.COUNTER_SIGN, "1",
                file("out/doc.txt.p7m", null, "doc.txt", ".p7m")).getLevel());
        sd = new CMSSignedData(Files.readAllBytes(p7m));
        List<SignerInformation> top = new ArrayList<>(sd.getSignerInfos().getSigners());
        assertEquals(2, top.size());
        assertEquals(1, top.get(1).getCounterSignatures().size());
        // Three signatures in all: the two parallel signers plus the one counter-signer, each
        // verified together with its time stamp where it has one.
        assertEquals(3, verifyCms(sd, top));

        // A path naming no signer fails that file only.
        Status bad = sign(SignatureFacade.SignatureType.CADES, SignatureOperation.COUNTER_SIGN, "5",
                file("out/doc.txt.p7m", null, "doc.txt", ".p7m"));
        assertEquals(StatusLevel.ERROR, bad.getLevel());
    }

    @Test
    void padesXadesAndAsic() throws Exception {
        FileToSign pdf = pdf("doc.pdf", "doc_signed");
        CapiPDFApparence look = new CapiPDFApparence(0, 50, 50, 220, 60);
        look.setReason("approvazione");
        look.setLocation("Roma");
        look.setFieldName("Firma1");
        // The reason and the field name Firma1 are read back below from the signed PDF.
        pdf.addPdfAppereance(look);
        FileToSign xml = file("doc.xml", "<doc xmlns=\"urn:x\"><a>testo</a></doc>", "doc_signed", ".xml");
        // With destination extension .asics the ASiC-S output is out/note.txt.asics.
        FileToSign txt = file("note.txt", "nota", "note.txt", ".asics");
        assertEquals(StatusLevel.SUCCESS, sign(SignatureFacade.SignatureType.PADES, SignatureOperation.NEW_SIGN, null, pdf).getLevel());
        assertEquals(StatusLevel.SUCCESS, sign(SignatureFacade.SignatureType.XADES, SignatureOperation.NEW_SIGN, null, xml).getLevel());
        assertEquals(StatusLevel.SUCCESS, sign(SignatureFacade.SignatureType.ASICS, SignatureOperation.NEW_SIGN, null, txt).getLevel());
        // Both files go into the one container that sign() sets for ASICE, out/bundle.asice; their
        // own destination names are not checked.
        assertEquals(StatusLevel.SUCCESS, sign(SignatureFacade.SignatureType.ASICE, SignatureOperation.NEW_SIGN, null,
                file("note.txt", null, "note", ".txt"), file("doc.xml", null, "doc", ".xml")).getLevel());

        // PAdES: one visible signature whose CMS verifies over its byte range.
        byte[] signedPdf = Files.readAllBytes(dir.resolve("out/doc_signed.pdf"));
        try (PDDocument doc = PDDocument.load(signedPdf)) {
            assertEquals(1, doc.getSignatureDictionaries().size());
            PDSignature sig = doc.getSignatureDictionaries().get(0);
            assertEquals("ETSI.CAdES.detached", sig.getSubFilter());
            assertEquals("approvazione", sig.getReason());
            assertEquals("Firma1", doc.getSignatureFields().get(0).getPartialName());
            // A widget width other than zero means the signature has a visible appearance.
            assertFalse(doc.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth() == 0);
            // getSignedContent returns the bytes covered by the signature's byte range, and
            // getContents returns the embedded CMS; together they make a detached CMS to verify.
            CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signedPdf)), sig.getContents(signedPdf));
            assertEquals(1, verifyCms(sd, sd.getSignerInfos().getSigners()));
        }

        // XAdES: the enveloped XML signature validates with the signer's key.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(dir.resolve("out/doc_signed.xml").toFile());
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(1, sigs.getLength());
        // The key selector always returns the first user's public signing key, so validation
        // proves the signature was made with that key.
        DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(pki.users.get(0).signCert.getPublicKey()), sigs.item(0));
        // Registers the Id attribute of the XAdES SignedProperties as an ID so that the
        // signature's reference to it can be resolved during validation.
        ctx.setIdAttributeNS((Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").item(0), null, "Id");
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
        assertEquals(1, doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SigningTime").getLength());

        // ASiC-S and ASiC-E: mimetype first and stored, detached CAdES under META-INF.
        checkAsic(dir.resolve("out/note.txt.asics"), "application/vnd.etsi.asic-s+zip", "META-INF/signature.p7s", "note.txt");
        checkAsic(dir.resolve("out/bundle.asice"), "application/vnd.etsi.asic-e+zip", "META-INF/signature001.p7s", "META-INF/ASiCManifest.xml");
        try (ZipFile zip = new ZipFile(dir.resolve("out/bundle.asice").toFile())) {
            assertNotNull(zip.getEntry("note.txt"));
            assertNotNull(zip.getEntry("doc.xml"));
        }
    }

    @Test
    void wrongPinStopsTheRequestAndSignsNoFile() throws Exception {
        FileToSign pdf = pdf("pin.pdf", "pin_signed");
        FileToSign txt = file("pin.txt", "x", "pin.txt", ".p7m");
        FileToSign asics = file("pin.txt", null, "pin.txt", ".asics");
        // sign() reads the static pin, and finally restores it so that the other tests keep the
        // right PIN even when an assertion fails.
        String right = pin;
        pin = "0000";
        try {
            // The request carries the card's wrong-PIN code and no file is taken for signed.
            assertEquals(2001, sign(SignatureFacade.SignatureType.CADES, SignatureOperation.NEW_SIGN, null, txt).getErrorCode());
            assertEquals(2001, sign(SignatureFacade.SignatureType.PADES, SignatureOperation.NEW_SIGN, null, pdf).getErrorCode());
            assertEquals(2001, sign(SignatureFacade.SignatureType.ASICS, SignatureOperation.NEW_SIGN, null, asics).getErrorCode());
        } finally {
            pin = right;
        }
        // A wrong PIN leaves every FileToSign without a sign result.
        assertNull(txt.getSignResult());
        assertNull(pdf.getSignResult());
        assertNull(asics.getSignResult());
        // This checks only the CAdES and PAdES outputs.
        assertFalse(Files.exists(dir.resolve("out/pin.txt.p7m")) || Files.exists(dir.resolve("out/pin_signed.pdf")));
    }

    /**
     * Checks that the first zip entry is mimetype, stored without compression and holding mime. It
     * then verifies the detached CMS in the entry named signature over the bytes of the entry
     * named signed.
     */
    static void checkAsic(Path container, String mime, String signature, String signed) throws Exception {
        try (ZipFile zip = new ZipFile(container.toFile())) {
            ZipEntry first = zip.entries().nextElement();
            assertEquals("mimetype", first.getName());
            assertEquals(ZipEntry.STORED, first.getMethod());
            assertEquals(mime, new String(zip.getInputStream(first).readAllBytes(), StandardCharsets.US_ASCII));
            byte[] data = zip.getInputStream(zip.getEntry(signed)).readAllBytes();
            CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(data), zip.getInputStream(zip.getEntry(signature)));
            assertEquals(1, verifyCms(sd, sd.getSignerInfos().getSigners()));
        }
    }

    /**
     * Only builds the request, which the caller passes to TimestampFacade.mark; out is created
     * first because the request names it as the destination.
     */
    static TimeStampRequest mark(TimestampFacade.TimestampType type, String password, FileToSign... files) throws Exception {
        Files.createDirectories(dir.resolve("out"));
        TimeStampRequest r = new TimeStampRequest();
        r.setFiles(List.of(files));
        r.setMarkType(type);
        r.setTsaData(tsa(password));
        r.setDestinationFolder(dir.resolve("out").toFile());
        return r;
    }

    @Test
    void tsrAndTsd() throws Exception {
        byte[] content = "da marcare".getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("mark.txt"), content);
        assertEquals(StatusLevel.SUCCESS, TimestampFacade.mark(mark(TimestampFacade.TimestampType.TSR, "tsa-pw",
                file("mark.txt", null, "mark.txt", ".tsr"))).getStatus().getLevel());
        assertEquals(StatusLevel.SUCCESS, TimestampFacade.mark(mark(TimestampFacade.TimestampType.TSD, "tsa-pw",
                file("mark.txt", null, "mark.txt", ".tsd"))).getStatus().getLevel());

        // A .tsr file holds the bare time-stamp token, whose imprint must be the SHA-256 of the
        // file content.
        TimeStampToken tsr = new TimeStampToken(new CMSSignedData(Files.readAllBytes(dir.resolve("out/mark.txt.tsr"))));
        tsr.validate(new JcaSimpleSignerInfoVerifierBuilder().build(pki.tsaCert));
        assertArrayEquals(sha256(content), tsr.getTimeStampInfo().getMessageImprintDigest());

        // A .tsd file is CMS TimeStampedData: the content itself, its file name and, in this case,
        // one token.
        CMSTimeStampedData tsd = new CMSTimeStampedData(Files.readAllBytes(dir.resolve("out/mark.txt.tsd")));
        assertArrayEquals(content, tsd.getContent());
        assertEquals("mark.txt", tsd.getFileName());
        assertEquals(1, tsd.getTimeStampTokens().length);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        DigestCalculator imprint = tsd.getMessageImprintDigestCalculator(digests);
        imprint.getOutputStream().write(content);
        // validate compares the token against the digest computed here with the calculator that
        // the TSD declares for its imprint.
        tsd.validate(digests, imprint.getDigest());
    }

    @Test
    void wrongTsaPasswordStopsTheBatch() throws Exception {
        FileToSign a = file("a.txt", "a", "a.txt", ".tsr");
        FileToSign b = file("b.txt", "b", "b.txt", ".tsr");
        // With the password "wrong" the server answers 401, so the batch as a whole ends in ERROR.
        assertEquals(StatusLevel.ERROR, TimestampFacade.mark(mark(TimestampFacade.TimestampType.TSR, "wrong", a, b)).getStatus().getLevel());
        assertTrue(a.getSignResult().getException() instanceof TSAException);
        assertEquals(2001, a.getSignResult().getErrorCode());
        assertEquals(2001, b.getSignResult().getErrorCode(), "the files after the refused password take its error");
        // Nothing is written for a file whose time stamp was refused.
        assertFalse(Files.exists(dir.resolve("out/a.txt.tsr")));
    }
}
