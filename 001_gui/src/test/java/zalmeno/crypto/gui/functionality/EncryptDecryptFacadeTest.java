/*
 * Creates two self-signed RSA recipients whose keys are saved as PKCS#12 files and encrypts one
 * file for both through EncryptFacade. It then checks DecryptFacade in four ways: the recipient
 * map lists both recipients, and each recipient's token decrypts to the original bytes. A wrong
 * PIN fails only that file, and an output folder that does not exist makes the run fail. Every
 * decrypt() call builds a fresh request around a soft token read from the matching .p12 file.
 */
package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.DecryptRequest;
import zalmeno.crypto.gui.model.EncryptRequest;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.model.SourcedCertificate;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encrypts a file for two recipients and opens it with each recipient's PKCS#12 token. */
class EncryptDecryptFacadeTest {

    @TempDir
    Path dir;

    @Test
    void encryptForTwoRecipientsDecryptWithEach() throws Throwable {
        byte[] content = "riservato: 42".getBytes(StandardCharsets.UTF_8);
        Path doc = Files.write(dir.resolve("doc.txt"), content);
        // Besides returning the certificate, each call writes dir/<name>.p12, which decrypt()
        // later opens by the same name; the serials 1 and 2 keep the two certificates apart.
        X509Certificate alice = recipient("Alice", 1);
        X509Certificate bob = recipient("Bob", 2);

        EncryptRequest enc = new EncryptRequest();
        enc.setFiles(List.of(new FileToEncrypt(doc.toFile())));
        enc.setCertificates(List.of(new SourcedCertificate(alice, SourcedCertificate.CertificateSource.FILE),
                new SourcedCertificate(bob, SourcedCertificate.CertificateSource.FILE)));
        // No destination folder is set for encryption, and the test expects the output next to the
        // source as doc.txt.p7e.
        assertEquals(StatusLevel.SUCCESS, EncryptFacade.encrypt(enc).getStatus().getLevel());
        File p7e = dir.resolve("doc.txt.p7e").toFile();

        // The keys of the map stand for the recipients found in the .p7e; the test checks only
        // that each key ends with "|" followed by the name written as "CN , O".
        Map<String, List<FileToEncrypt>> recipients = DecryptFacade.makeCertificateMap(List.of(new FileToEncrypt(p7e)));
        assertEquals(2, recipients.size());
        assertTrue(recipients.keySet().stream().anyMatch(k -> k.endsWith("|Alice , Test Org")));
        assertTrue(recipients.keySet().stream().anyMatch(k -> k.endsWith("|Bob , Test Org")));

        // Each recipient decrypts into its own new folder, so the output of one run cannot satisfy
        // the other's check.
        for (String name : new String[] { "Alice", "Bob" }) {
            File out = Files.createDirectory(dir.resolve("out-" + name)).toFile();
            FileToEncrypt file = new FileToEncrypt(p7e);
            assertEquals(StatusLevel.SUCCESS, decrypt(file, name, "1234", out).getLevel());
            // The decrypted file takes the input name plus .dec, giving doc.txt.p7e.dec.
            assertArrayEquals(content, Files.readAllBytes(out.toPath().resolve("doc.txt.p7e.dec")));
        }

        // A wrong PIN fails that file with the PKCS#12 wrong-PIN code, not the whole run.
        FileToEncrypt file = new FileToEncrypt(p7e);
        // The output goes to dir itself, and the run status is ignored here; only the file's own
        // result is checked.
        decrypt(file, "Alice", "0000", dir.toFile());
        assertEquals(StatusLevel.ERROR, file.getEncrytpResult().getLevel());
        assertEquals(10036, file.getEncrytpResult().getErrorCode());

        // A file that decrypts but cannot be put in place has failed too: the run is an ERROR.
        file = new FileToEncrypt(p7e);
        assertEquals(StatusLevel.ERROR, decrypt(file, "Alice", "1234", dir.resolve("gone").toFile()).getLevel());
        assertEquals(StatusLevel.ERROR, file.getEncrytpResult().getLevel());
    }

    /**
     * Builds a one-file decrypt request with a PKCS#12 soft token read from dir/<name>.p12 and
     * opened with pin. It returns the run's overall status, while the file's own result stays on
     * the FileToEncrypt.
     */
    private zalmeno.crypto.gui.model.Status decrypt(FileToEncrypt file, String name, String pin, File out) throws Exception {
        DecryptRequest req = new DecryptRequest();
        req.setFiles(List.of(file));
        req.setDestinationFolder(out);
        req.setToken(DecryptFacade.buildSoftToken(dir.resolve(name + ".p12").toString(), pin));
        return DecryptFacade.decrypt(req).getStatus();
    }

    /** A self-signed RSA certificate whose key is saved in <name>.p12 with PIN 1234. */
    private X509Certificate recipient(String name, int serial) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=" + name + ",O=Test Org");
        Date now = new Date();
        // Validity runs from now for 86_400_000 ms, which is 24 hours, and the subject and issuer
        // share one DN, so the certificate signs itself.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.valueOf(serial), now, new Date(now.getTime() + 86_400_000L), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The entry alias is the recipient's name, and both the key entry and the store are
        // protected with the PIN 1234.
        ks.setKeyEntry(name, kp.getPrivate(), "1234".toCharArray(), new X509Certificate[] { cert });
        try (OutputStream os = Files.newOutputStream(dir.resolve(name + ".p12"))) {
            ks.store(os, "1234".toCharArray());
        }
        return cert;
    }
}
