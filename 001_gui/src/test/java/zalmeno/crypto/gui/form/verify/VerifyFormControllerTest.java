/*
 * Builds a small PKI once: a root CA certificate and a user certificate signed by the root key. It
 * then writes a CMS signed p7m with its content inside, plus a copy with one content byte changed.
 * A certificate DB holding only the root is installed in ValidationFacade, after which the
 * validator is loaded. The tests call VerifyFormController.verify with null constructor arguments
 * on these files. They check validity, signer name and signature state, and how the static
 * shownSignatures filter follows SHOW_FEA.
 */
package zalmeno.crypto.gui.form.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.utils.rootupdater.CertDBLoader;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Verify screen's request path (files to ValidationFacade with the screen's content selector)
 * on a valid and a tampered p7m, and the SHOW_FEA filter of its report.
 */
class VerifyFormControllerTest {

    private static File dir;
    private static File p7m;
    private static File tampered;

    @BeforeAll
    static void pki() throws Exception {
        dir = Files.createTempDirectory("verify").toFile();
        // Sets the work folder only when none is set, so a value given from outside is kept.
        if (System.getProperty("cryptogui.workFolder") == null) {
            System.setProperty("cryptogui.workFolder", dir.getAbsolutePath());
        }
        KeyPair rootKeys = keys();
        // A self-issued CA certificate signed with its own key.
        X509Certificate root = cert("CN=Verify Root", rootKeys.getPublic(), rootKeys.getPrivate(), true);
        KeyPair userKeys = keys();
        // Signed with the root's key; cert always writes "CN=Verify Root" as issuer, so the user
        // certificate names the root as issuer.
        X509Certificate user = cert("CN=Anna Verdi", userKeys.getPublic(), rootKeys.getPrivate(), false);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(userKeys.getPrivate()), user));
        // Only the user certificate is embedded in the p7m; the root must come from the
        // certificate DB.
        gen.addCertificates(new JcaCertStore(List.of(user)));
        // true encapsulates the content, so the file itself holds "ordine n. 15".
        byte[] signed = gen.generate(new CMSProcessableByteArray("ordine n. 15".getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        p7m = Files.write(new File(dir, "ordine.txt.p7m").toPath(), signed).toFile();
        // ISO-8859-1 maps each byte to one char, so string index equals byte index. Offset 3 from
        // "n. 15" lands on '1'; changing it to '6' gives "ordine n. 65" under the original
        // signature.
        int at = new String(signed, StandardCharsets.ISO_8859_1).indexOf("n. 15") + 3;
        signed[at] = '6';
        tampered = Files.write(new File(dir, "ordine2.txt.p7m").toPath(), signed).toFile();

        // The DB file lives in the temporary folder and is saved with the root as its only
        // certificate.
        CertDBLoader loader = new CertDBLoader(new File(dir, "certdb.pem"));
        CertDBLoader.getCertDb().save(List.of(root));
        ValidationFacade.setCertDBLoader(loader);
        ValidationFacade.loadValidator();
    }

    @Test
    void validAndTamperedFilesThroughTheScreen() {
        // Results come back in input order: index 0 is the valid file, index 1 the tampered one.
        List<VerifyFormController.VerifiedFile> out = new VerifyFormController(null, null, null).verify(List.of(p7m, tampered));

        assertEquals(2, out.size());
        assertTrue(out.get(0).document.isValid());
        assertEquals("Anna Verdi", out.get(0).document.getSignatures().get(0).getSigner().getCertName());
        assertFalse(out.get(1).document.isValid());
        // The first signature of the tampered file must be invalid, because the content no longer
        // matches what was signed.
        assertFalse(out.get(1).document.getSignatures().get(0).isSignatureValid());
    }

    @Test
    void notQualifiedSignaturesAreHiddenWhenShowFeaIsOff() {
        VerifyFormController.VerifiedFile valid = new VerifyFormController(null, null, null).verify(List.of(p7m)).get(0);
        // Under default settings the valid file's first shown signature has path "0".
        assertEquals("0", VerifyFormController.shownSignatures(valid.document).get(0).path);

        // The user certificate has no qualified-certificate extension, so with SHOW_FEA "false"
        // its signature is filtered out and the list is empty.
        ClientProperties.getInstance().set(UserProperties.SHOW_FEA, "false", ClientProperties.Priority.USER);
        try {
            assertTrue(VerifyFormController.shownSignatures(valid.document).isEmpty());
        } finally {
            // Removes the user value even when the assertion fails, so other tests see the default
            // again.
            ClientProperties.getInstance().remove(UserProperties.SHOW_FEA, ClientProperties.Priority.USER);
        }
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA keys for both root and user.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    private static X509Certificate cert(String subject, PublicKey pub, PrivateKey issuerKey, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity runs from one hour (3,600,000
        // ms) before now to one day after, so the certificate is already valid when the
        // verification runs.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Verify Root"), BigInteger.valueOf(now),
                new Date(now - 3600_000L), new Date(now + 86_400_000L), new X500Name(subject), pub);
        // Marked critical; the cA flag follows the ca argument, true only for the root.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
}
