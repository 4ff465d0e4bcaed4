package zalmeno.crypto.gui.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.encrypt.model.CertsForEnryptHandler;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.DecryptFacade;
import zalmeno.crypto.gui.functionality.EncryptFacade;
import zalmeno.crypto.gui.ldap.LdapCertificateFinder;
import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.model.DecryptRequest;
import zalmeno.crypto.gui.model.EncryptRequest;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.utils.CertificateUtils;

import it.actalis.ellips.capi.core.Certificate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HostStandIns;
import stubs.TestPki;

/**
 * The encrypt job as the encrypt form runs it: one recipient read from a .cer file, one found in the
 * LDAP stand-in (UnboundID in-memory), two files encrypted into the chosen folder; then the decrypt
 * job: recipients listed, each recipient's PKCS#12 opens both files, a key that is no recipient
 * gives the decrypt error.
 */
class EncryptDecryptJobTest {

	@TempDir
	Path dir;

	@Test
	void encryptForFileAndLdapRecipientsThenDecrypt() throws Throwable {
		System.setProperty("cryptogui.workFolder", dir.resolve("work").toString());
		for (String port : new String[] { "stubs.tsaPort", "stubs.rsPort", "stubs.filesPort", "stubs.ldapPort" }) {
			System.setProperty(port, "0");
		}
		try (HostStandIns hosts = HostStandIns.start(dir.resolve("hosts").toFile())) {
			TestPki.User mario = hosts.pki.users.get(0);
			TestPki.User anna = hosts.pki.users.get(1);
			LdapEndPoint directory = new LdapEndPoint("test", hosts.ldapUrl, HostStandIns.LDAP_BASE, null, null);

			// Recipients: Mario from his .cer file, Anna from the directory by fiscal code.
			File users = new File(hosts.out, "users");
			SourcedCertificate fromFile = new SourcedCertificate(
					Files.readAllBytes(new File(users, mario.fiscalCode + "_enc.cer").toPath()), SourcedCertificate.CertificateSource.FILE);
			List<SourcedCertificate> found = LdapCertificateFinder.find(directory, anna.fiscalCode, null);
			assertEquals(1, found.size());
			assertEquals(anna.encCert, found.get(0).getInternalCert());
			assertTrue(LdapCertificateFinder.find(directory, null, "nobody@stand-in.test").isEmpty());
			// Neither field: every entry of the directory (the filter is well formed).
			assertEquals(2, LdapCertificateFinder.find(directory, "", "").size());

			// Encryption certificates pass, a signing-only one is the "not for encryption" case.
			assertTrue(CertificateUtils.isCipherCertificate(fromFile) && CertificateUtils.isCipherCertificate(found.get(0)));
			assertFalse(CertificateUtils.isCipherCertificate(new Certificate(mario.signCert)));

			CertsForEnryptHandler recipients = CertsForEnryptHandler.getInstance();
			recipients.clear();
			recipients.replaceAll(List.of(), List.of(fromFile, found.get(0)));
			assertTrue(recipients.contains(new Certificate(anna.encCert)));

			Path out = Files.createDirectory(dir.resolve("out"));
			byte[] first = "primo".getBytes();
			byte[] second = "secondo".getBytes();
			EncryptRequest request = new EncryptRequest();
			request.setFiles(List.of(new FileToEncrypt(Files.write(dir.resolve("a.txt"), first).toFile()),
					new FileToEncrypt(Files.write(dir.resolve("b.pdf"), second).toFile())));
			request.setCertificates(recipients.getList());
			request.setDestinationFolder(out.toFile());
			assertEquals(StatusLevel.SUCCESS, EncryptFacade.encrypt(request).getStatus().getLevel());
			recipients.clear();

			List<FileToEncrypt> encrypted = List.of(new FileToEncrypt(out.resolve("a.txt.p7e").toFile()),
					new FileToEncrypt(out.resolve("b.pdf.p7e").toFile()));
			assertEquals(2, DecryptFacade.makeCertificateMap(encrypted).size());

			for (TestPki.User user : List.of(mario, anna)) {
				Path plain = Files.createDirectory(dir.resolve("plain-" + user.fiscalCode));
				assertEquals(StatusLevel.SUCCESS, decrypt(encrypted, user.encP12, user.cardPin, plain).getLevel());
				assertArrayEquals(first, Files.readAllBytes(plain.resolve("a.txt.p7e.dec")));
				assertArrayEquals(second, Files.readAllBytes(plain.resolve("b.pdf.p7e.dec")));
			}

			// A key that is not among the recipients: each file fails with the decrypt error.
			List<FileToEncrypt> again = List.of(new FileToEncrypt(encrypted.get(0)), new FileToEncrypt(encrypted.get(1)));
			assertEquals(StatusLevel.ERROR, decrypt(again, hosts.pki.untrustedUserP12, TestPki.untrustedPassword(), out).getLevel());
			for (FileToEncrypt file : again) {
				assertEquals(3103, file.getEncrytpResult().getErrorCode());
			}
		}
	}

	private static zalmeno.crypto.gui.model.Status decrypt(List<FileToEncrypt> files, File p12, String pin, Path out) throws Exception {
		DecryptRequest request = new DecryptRequest();
		request.setFiles(files);
		request.setDestinationFolder(out.toFile());
		request.setToken(DecryptFacade.buildSoftToken(p12.getPath(), pin));
		return DecryptFacade.decrypt(request).getStatus();
	}
}
