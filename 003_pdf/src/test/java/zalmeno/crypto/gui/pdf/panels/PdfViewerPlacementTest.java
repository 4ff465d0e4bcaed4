/*
 * Saves two two-page PDFs and adds a box to page 2 of the first and a copy of that box to page 2
 * of the second. It turns each document's boxes into appearances, signs both files in one PAdES
 * request with a PKCS12 key from a test PKI, then reopens each signed file. For each file it
 * checks the CMS signature and the page and rectangle of the widget. The copy can only be made
 * after readPages, because it is sized against the page dimension of the target document.
 */
package zalmeno.crypto.gui.pdf.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.pdf.bean.PdfDocument;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;

import it.actalis.ellips.capi.signature.SignatureMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TestPki;

/**
 * A box placed in the viewer on page 2 (whose crop box does not start at the page origin) and its
 * copy on a second document end up as signature widgets on page 2 at those places, through
 * SignatureFacade (PAdES, one pass per appearance).
 */
class PdfViewerPlacementTest {

    @TempDir
    Path dir;

    @Test
    void boxOnPageTwoAndItsCopy() throws Exception {
        // The work folder is pointed into the temporary directory before anything is signed.
        System.setProperty("cryptogui.workFolder", dir.resolve("work").toString());
        // The test PKI is kept under the temporary directory. Its first user supplies the PKCS12
        // file and the PIN that opens it.
        TestPki.User user = TestPki.loadOrCreate(dir.resolve("pki").toFile(), "http://127.0.0.1:9/crl").users.get(0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(user.signP12)) {
            keyStore.load(in, user.cardPin.toCharArray());
        }

        // This page 2 is Letter-sized, with a crop box that starts at (36, 36) and measures 540 by
        // 720. Placement must therefore be measured from the crop box rather than from the page
        // origin.
        PDPage cropped = new PDPage(PDRectangle.LETTER);
        cropped.setCropBox(new PDRectangle(36, 36, 540, 720));
        PdfDocument first = document("first.pdf", new PDPage(PDRectangle.A4), cropped);
        PdfDocument second = document("second.pdf", new PDPage(PDRectangle.A4), new PDPage(PDRectangle.A4));

        // As the viewer records a drag from (150, 300) to (390, 390) px on page 2 shown at zoom 1.5.
        CGAppearance box = new CGAppearance(1, 100, 200, 160, 60, null);
        // Page index 1 is page 2. The box is 160 wide and 60 high, placed 100 right of and 200
        // below the crop box's top-left corner. In the first file it should span x 136 to 296 and
        // y 496 to 556.
        first.addAppearance(box);
        // The copy is sized against page 2 of the second document, which document() has already
        // read.
        CGAppearance copy = box.copy(second.getPageDimension(1));
        second.addAppearance(copy);

        SignatureRequest request = new SignatureRequest();
        request.setSignatureType(SignatureFacade.SignatureType.PADES);
        request.setSignatureMode(SignatureMode.ENVELOPING);
        request.setKeyStore(keyStore);
        request.setAlias("sign");
        request.setKeyStorePassword(user.cardPin);
        request.setDestinationFolder(Files.createDirectories(dir.resolve("out")).toFile());
        // Each document's boxes become the appearances of its FileToSign, built with the two given
        // strings.
        for (PdfDocument d : List.of(first, second)) {
            d.getDocument().setPdfAppearances(PdfViewerPanel.toApparences(d, "prova", "Roma"));
        }
        request.setFileToSign(List.of(first.getDocument(), second.getDocument()));
        // Both files are signed in one request. A single overall SUCCESS level is the only result
        // checked here.
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(request).getStatus().getLevel());

        // Crop box corner (36, 36) + 100 right; top edge 36 + 720 - 200 = 556.
        checkWidget(dir.resolve("out/first_signed.pdf"), new float[] { 136, 496, 296, 556 });
        // Same distance from the top-left corner of an A4 page 2 (height 841.89).
        checkWidget(dir.resolve("out/second_signed.pdf"), new float[] { 100, 581.89f, 260, 641.89f });
    }

    /**
     * Saves the pages as a new PDF in the temporary folder and names its output so that signing
     * writes name_signed.pdf into the destination folder. readPages loads the page sizes that copy
     * and placement need.
     */
    private PdfDocument document(String name, PDPage... pages) throws Exception {
        File file = dir.resolve(name).toFile();
        try (PDDocument pdf = new PDDocument()) {
            for (PDPage page : pages) {
                pdf.addPage(page);
            }
            pdf.save(file);
        }
        FileToSign toSign = new FileToSign(file);
        toSign.setDestinationFileName(name.replace(".pdf", "_signed"));
        toSign.setDestinationFileExtension(".pdf");
        PdfDocument document = new PdfDocument(toSign);
        document.readPages();
        return document;
    }

    /** One valid signature whose widget is on page 2 with the given rectangle. */
    private static void checkWidget(Path signed, float[] rect) throws Exception {
        // The bytes are read once, because the signed content and the signature contents are both
        // cut from this same array.
        byte[] bytes = Files.readAllBytes(signed);
        try (PDDocument pdf = PDDocument.load(bytes)) {
            PDSignature signature = pdf.getSignatureDictionaries().get(0);
            // The signed content is the part of the file covered by the signature's byte range.
            // The contents hold the CMS structure that is checked against it.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)),
                    signature.getContents(bytes));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // The signer's certificate is taken from the CMS certificates by matching the signer
            // id.
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

            PDAnnotationWidget widget = pdf.getSignatureFields().get(0).getWidgets().get(0);
            // The page is found by comparing COS dictionaries, since the field's widget and the
            // page's annotation are separate wrappers over the same object. If no page holds the
            // widget, page stays -1.
            int page = -1;
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                for (PDAnnotation annotation : pdf.getPage(i).getAnnotations()) {
                    if (annotation.getCOSObject() == widget.getCOSObject()) {
                        page = i;
                    }
                }
            }
            assertEquals(1, page);
            PDRectangle r = widget.getRectangle();
            float[] actual = { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
            for (int i = 0; i < 4; i++) {
                // Each coordinate is compared with a 0.01 tolerance to absorb float rounding, for
                // example 581.89 against the computed 841.89 - 200 - 60.
                assertEquals(rect[i], actual[i], 0.01f);
            }
        }
    }
}
