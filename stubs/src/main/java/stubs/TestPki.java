// Part of the host stand-ins (see HostStandIns): the small test PKI that stands in for the real
// certification authorities. A root CA, a TSA certificate, two users each with a qualified signing
// certificate (QC statements, fiscal-code style CN "<fiscal code>/<id>") and an encryption
// certificate, and a root nobody trusts with one user of its own; all made with BouncyCastle and
// kept as .p12/.cer files, so later runs reuse them.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class TestPki {

	/** Example-arc OIDs (2.999 is reserved for examples): the TSA policy and the users' certificate policy. */
	public static final String TSA_POLICY = "2.999.1.1";
	public static final String CERT_POLICY = "2.999.1.2";
	/** ETSI EN 319 412-5 statements BouncyCastle names no constant for. */
	private static final ASN1ObjectIdentifier QC_PDS = new ASN1ObjectIdentifier("0.4.0.1862.1.5");
	private static final ASN1ObjectIdentifier QC_TYPE = new ASN1ObjectIdentifier("0.4.0.1862.1.6");
	private static final ASN1ObjectIdentifier QC_TYPE_ESIGN = new ASN1ObjectIdentifier("0.4.0.1862.1.6.1");
	/** QCP-n-qscd: qualified certificate for natural persons with the key in a QSCD. */
	private static final ASN1ObjectIdentifier QCP_N_QSCD = new ASN1ObjectIdentifier("0.4.0.194112.1.2");

	/** Password of the CA and TSA key files (not handed to the program). */
	private static final char[] CA_PASSWORD = "stand-in-ca".toCharArray();
	private static final String UNTRUSTED_PASSWORD = "untrusted";

	/** One test person: card (PIN = .p12 password), remote signature account, directory entry. */
	public static final class User {
		public final String givenName, surname, fiscalCode, id, mail;
		public final String cardPin, remoteUser, remotePassword, remotePin, otpMethods;
		public final boolean passwordExpired;
		public X509Certificate signCert, encCert;
		public PrivateKey signKey;
		public File signP12, encP12;

		User(String givenName, String surname, String fiscalCode, String id, String cardPin, String remoteUser,
				String remotePassword, String remotePin, String otpMethods, boolean passwordExpired) {
			this.givenName = givenName;
			this.surname = surname;
			this.fiscalCode = fiscalCode;
			this.id = id;
			this.mail = givenName.toLowerCase() + "." + surname.toLowerCase() + "@stand-in.test";
			this.cardPin = cardPin;
			this.remoteUser = remoteUser;
			this.remotePassword = remotePassword;
			this.remotePin = remotePin;
			this.otpMethods = otpMethods;
			this.passwordExpired = passwordExpired;
		}

		/** "<fiscal code>/<id>", the CN of the certificates and of the directory entry. */
		public String cn() {
			return fiscalCode + "/" + id;
		}
	}

	public final File folder;
	public X509Certificate root, tsaCert, untrustedRoot;
	public PrivateKey rootKey, tsaKey;
	public File untrustedUserP12;
	public final List<User> users = new ArrayList<>();

	private TestPki(File folder) {
		this.folder = folder;
		users.add(new User("Mario", "Rossi", "RSSMRA80A01H501U", "12345", "12345678", "mrossi", "Rossi-2024!", "111111",
				"ARUBACALL,SMS", false));
		users.add(new User("Anna", "Bianchi", "BNCNNA85M41F205X", "67890", "87654321", "abianchi", "Bianchi-2024!", "222222",
				"SMS", true));
	}

	public static String untrustedPassword() {
		return UNTRUSTED_PASSWORD;
	}

	/**
	 * Reads the PKI kept in folder, or makes it there (pki/, users/, cards/) when absent. crlUrl is
	 * written into the certificates as their CRL distribution point.
	 */
	public static TestPki loadOrCreate(File folder, String crlUrl) throws IOException, GeneralSecurityException {
		TestPki pki = new TestPki(folder);
		File pkiDir = new File(folder, "pki");
		if (new File(pkiDir, "root-ca.p12").isFile()) {
			pki.load();
		} else {
			pki.create(crlUrl);
		}
		return pki;
	}

	private void load() throws IOException, GeneralSecurityException {
		File pkiDir = new File(folder, "pki");
		KeyStore ks = readP12(new File(pkiDir, "root-ca.p12"), CA_PASSWORD);
		root = (X509Certificate) ks.getCertificate("root");
		rootKey = (PrivateKey) ks.getKey("root", CA_PASSWORD);
		ks = readP12(new File(pkiDir, "tsa.p12"), CA_PASSWORD);
		tsaCert = (X509Certificate) ks.getCertificate("tsa");
		tsaKey = (PrivateKey) ks.getKey("tsa", CA_PASSWORD);
		untrustedRoot = (X509Certificate) readP12(new File(pkiDir, "untrusted-root.p12"), CA_PASSWORD).getCertificate("root");
		untrustedUserP12 = new File(pkiDir, "untrusted-user.p12");
		for (User u : users) {
			u.signP12 = new File(new File(folder, "users"), u.fiscalCode + "_sign.p12");
			u.encP12 = new File(new File(folder, "users"), u.fiscalCode + "_enc.p12");
			ks = readP12(u.signP12, u.cardPin.toCharArray());
			u.signCert = (X509Certificate) ks.getCertificate("sign");
			u.signKey = (PrivateKey) ks.getKey("sign", u.cardPin.toCharArray());
			u.encCert = (X509Certificate) readP12(u.encP12, u.cardPin.toCharArray()).getCertificate("enc");
		}
	}

	private void create(String crlUrl) throws IOException, GeneralSecurityException {
		File pkiDir = mkdirs(new File(folder, "pki"));
		File usersDir = mkdirs(new File(folder, "users"));
		File cardsDir = mkdirs(new File(folder, "cards"));

		KeyPair rootPair = newKeyPair();
		X500Name rootName = new X500Name("CN=Zalmeno Stand-in Root CA,O=Zalmeno Stand-ins,C=IT");
		root = caCert(rootName, rootPair);
		rootKey = rootPair.getPrivate();
		writeP12(new File(pkiDir, "root-ca.p12"), "root", rootKey, CA_PASSWORD, root);
		writePem(new File(pkiDir, "root-ca.pem"), root);

		KeyPair tsaPair = newKeyPair();
		X509v3CertificateBuilder b = builder(new X500Name("CN=Zalmeno Stand-in TSA,O=Zalmeno Stand-ins,C=IT"), tsaPair.getPublic(),
				root, 5);
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		b.addExtension(Extension.cRLDistributionPoints, false, crlPoint(crlUrl));
		tsaCert = sign(b, rootKey);
		tsaKey = tsaPair.getPrivate();
		writeP12(new File(pkiDir, "tsa.p12"), "tsa", tsaKey, CA_PASSWORD, tsaCert, root);

		for (User u : users) {
			X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "IT").addRDN(BCStyle.O, "Zalmeno Stand-ins")
					.addRDN(BCStyle.SURNAME, u.surname).addRDN(BCStyle.GIVENNAME, u.givenName)
					.addRDN(BCStyle.SERIALNUMBER, "TINIT-" + u.fiscalCode).addRDN(BCStyle.DN_QUALIFIER, u.id)
					.addRDN(BCStyle.CN, u.cn()).build();
			KeyPair signPair = newKeyPair();
			b = builder(subject, signPair.getPublic(), root, 3);
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, u.mail)));
			b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation[] {
					new PolicyInformation(new ASN1ObjectIdentifier(CERT_POLICY)), new PolicyInformation(QCP_N_QSCD) }));
			b.addExtension(Extension.qCStatements, false, qcStatements());
			b.addExtension(Extension.cRLDistributionPoints, false, crlPoint(crlUrl));
			u.signCert = sign(b, rootKey);
			u.signKey = signPair.getPrivate();
			u.signP12 = new File(usersDir, u.fiscalCode + "_sign.p12");
			writeP12(u.signP12, "sign", u.signKey, u.cardPin.toCharArray(), u.signCert, root);
			Files.copy(u.signP12.toPath(), new File(cardsDir, u.signP12.getName()).toPath());
			writePem(new File(usersDir, u.fiscalCode + "_sign.cer"), u.signCert);

			KeyPair encPair = newKeyPair();
			b = builder(subject, encPair.getPublic(), root, 3);
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
			b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, u.mail)));
			b.addExtension(Extension.cRLDistributionPoints, false, crlPoint(crlUrl));
			u.encCert = sign(b, rootKey);
			u.encP12 = new File(usersDir, u.fiscalCode + "_enc.p12");
			writeP12(u.encP12, "enc", encPair.getPrivate(), u.cardPin.toCharArray(), u.encCert, root);
			writePem(new File(usersDir, u.fiscalCode + "_enc.cer"), u.encCert);
		}

		KeyPair untrustedPair = newKeyPair();
		untrustedRoot = caCert(new X500Name("CN=Zalmeno Untrusted Root CA,O=Nobody,C=IT"), untrustedPair);
		writeP12(new File(pkiDir, "untrusted-root.p12"), "root", untrustedPair.getPrivate(), CA_PASSWORD, untrustedRoot);
		writePem(new File(pkiDir, "untrusted-root.pem"), untrustedRoot);
		KeyPair strangerPair = newKeyPair();
		b = builder(new X500Name("CN=NSSNSS70A01H501Z/99999,O=Nobody,C=IT"), strangerPair.getPublic(), untrustedRoot, 3);
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		X509Certificate stranger = sign(b, untrustedPair.getPrivate());
		untrustedUserP12 = new File(pkiDir, "untrusted-user.p12");
		writeP12(untrustedUserP12, "sign", strangerPair.getPrivate(), UNTRUSTED_PASSWORD.toCharArray(), stranger, untrustedRoot);
		writePem(new File(pkiDir, "untrusted-user.pem"), stranger);
	}

	/** A fresh CRL of the root (nothing revoked), valid for a week. */
	public X509CRL issueCrl() throws GeneralSecurityException, IOException {
		Date now = new Date();
		X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()), now);
		crl.setNextUpdate(new Date(now.getTime() + 7L * 24 * 3600 * 1000));
		crl.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
		crl.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(root));
		return new JcaX509CRLConverter().getCRL(crl.build(signer(rootKey)));
	}

	private static DERSequence qcStatements() {
		ASN1EncodableVector pds = new ASN1EncodableVector();
		pds.add(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new DERIA5String("https://stand-in.test/pds_en.pdf"),
				new DERPrintableString("en") }));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance));
		v.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue,
				new MonetaryValue(new Iso4217CurrencyCode("EUR"), 10000, 0)));
		v.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod, new ASN1Integer(20)));
		v.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD));
		v.add(new QCStatement(QC_PDS, new DERSequence(pds)));
		v.add(new QCStatement(QC_TYPE, new DERSequence(QC_TYPE_ESIGN)));
		return new DERSequence(v);
	}

	private static CRLDistPoint crlPoint(String url) {
		return new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url))), null, null) });
	}

	private static X509Certificate caCert(X500Name name, KeyPair pair) throws IOException, GeneralSecurityException {
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), new Date(System.currentTimeMillis() - 86400000L),
				years(10), name, pair.getPublic());
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(pair.getPublic()));
		return sign(b, pair.getPrivate());
	}

	private static X509v3CertificateBuilder builder(X500Name subject, PublicKey key, X509Certificate issuer, int years)
			throws IOException, GeneralSecurityException {
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial(),
				new Date(System.currentTimeMillis() - 86400000L), years(years), subject, key);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key));
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuer));
		return b;
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws GeneralSecurityException {
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(key)));
	}

	private static ContentSigner signer(PrivateKey key) throws GeneralSecurityException {
		try {
			return new JcaContentSignerBuilder("SHA256withRSA").build(key);
		} catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private static KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static BigInteger serial() {
		return new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
	}

	private static Date years(int n) {
		return new Date(System.currentTimeMillis() + n * 365L * 24 * 3600 * 1000);
	}

	private static File mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		return dir;
	}

	static KeyStore readP12(File file, char[] password) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(file)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			return ks;
		}
	}

	/**
	 * Writes a PKCS#12 file whose certificates are not encrypted (as on a card, they can be read
	 * without the PIN); the key is encrypted with the password.
	 */
	static synchronized void writeP12(File file, String alias, PrivateKey key, char[] password, X509Certificate... chain)
			throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(alias, key, password, chain);
		String prop = "keystore.pkcs12.certProtectionAlgorithm";
		String before = System.getProperty(prop);
		System.setProperty(prop, "NONE");
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, password);
		} finally {
			if (before == null) {
				System.clearProperty(prop);
			} else {
				System.setProperty(prop, before);
			}
		}
	}

	static void writePem(File file, Object... objects) throws IOException {
		try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.US_ASCII);
				JcaPEMWriter pem = new JcaPEMWriter(w)) {
			for (Object o : objects) {
				pem.writeObject(o);
			}
		}
	}
}
