// Stand-in for the crypto library's signature generator supertype
// (it.actalis.ellips.capi.signature.SignatureGenerator): sign() makes a new signature from the options'
// input to their output, addSign() adds a parallel signature or, with a signature path, a
// counter-signature. The protected part is the work the format generators (CAdES, PAdES, XAdES, ASiC)
// share: the key from the KeyStore, CMS signer infos (signing-certificate-v2, signing-time), the
// signature time stamp for level T and the chain and CRLs for level LT.
package it.actalis.ellips.capi.signature;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

public abstract class SignatureGenerator {

	protected static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** A new signature of the options' input, written to their output. */
	public abstract void sign(SignatureOptions opts) throws CapiException;

	/**
	 * A further signature on the signed input: parallel, or a counter-signature of the signer the
	 * options' signature path names.
	 */
	public abstract void addSign(SignatureOptions opts) throws CapiException;

	/** The signing key with its certificate and chain (signer first). */
	protected static final class Signer {
		public final PrivateKey key;
		public final X509Certificate cert;
		public final List<X509Certificate> chain;
		public final String algorithm;

		Signer(PrivateKey key, List<X509Certificate> chain) {
			this.key = key;
			this.cert = chain.get(0);
			this.chain = chain;
			String k = key.getAlgorithm();
			this.algorithm = "EC".equals(k) || "ECDSA".equals(k) ? "SHA256withECDSA"
					: "DSA".equals(k) ? "SHA256withDSA" : "SHA256withRSA";
		}
	}

	/** Certificates and CRLs that let a verifier check a signature later (level LT). */
	protected static final class ValidationData {
		public final List<X509Certificate> certs = new ArrayList<>();
		public final List<X509CRL> crls = new ArrayList<>();
	}

	/**
	 * The signing failure to report: a CapiException carried in the cause chain (a key store that
	 * signs elsewhere, such as the remote signature, refuses with one) or else a generic 3003.
	 */
	protected static CapiException failure(String message, Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof CapiException) {
				return (CapiException) t;
			}
		}
		return new CapiException(message + e.getMessage(), 3003);
	}

	protected static SignatureMode mode(SignatureOptions o) {
		return o.signatureMode;
	}

	protected static SignatureLevel level(SignatureOptions o) {
		return o.signatureLevel == null ? SignatureLevel.BES : o.signatureLevel;
	}

	protected static String signaturePath(SignatureOptions o) {
		return o.signaturePath == null || o.signaturePath.trim().isEmpty() ? null : o.signaturePath.trim();
	}

	/** The path as indexes: "0/1" gives {0, 1}. */
	protected static int[] parsePath(String path) throws CapiException {
		try {
			String[] parts = path.split("/");
			int[] out = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				out[i] = Integer.parseInt(parts[i].trim());
				if (out[i] < 0) {
					throw new NumberFormatException(path);
				}
			}
			return out;
		} catch (NumberFormatException e) {
			throw new CapiException("Invalid signature path: " + path, 1002);
		}
	}

	/** Checks input, output and key settings; every format needs them. */
	protected static void checkCommon(SignatureOptions o) throws CapiException {
		if (o == null || o.input == null) {
			throw new CapiException("Input is required", 1001);
		}
		if (o.output == null) {
			throw new CapiException("Output is required", 1001);
		}
		if (o.digestAlgorithm != null && o.digestAlgorithm != DigestAlgorithm.SHA256) {
			throw new CapiException("Digest algorithm not supported: " + o.digestAlgorithm, 3011);
		}
	}

	/** The private key and chain named by the options' KeyStore, alias and password. */
	protected static Signer signer(SignatureOptions o) throws CapiException {
		KeyStore ks = o.keyStore;
		if (ks == null || o.alias == null) {
			throw new CapiException("KeyStore and alias are required", 1001);
		}
		try {
			if (!ks.containsAlias(o.alias)) {
				throw new CapiException("Alias not found: " + o.alias, 10023);
			}
			Key key = ks.getKey(o.alias, o.keyStorePassword == null ? null : o.keyStorePassword.toCharArray());
			if (!(key instanceof PrivateKey)) {
				throw new CapiException("Alias has no private key: " + o.alias, 10021);
			}
			Certificate[] chain = ks.getCertificateChain(o.alias);
			if (chain == null || chain.length == 0) {
				Certificate c = ks.getCertificate(o.alias);
				chain = c == null ? null : new Certificate[] { c };
			}
			if (chain == null || !(chain[0] instanceof X509Certificate)) {
				throw new CapiException("Alias has no certificate: " + o.alias, 10022);
			}
			List<X509Certificate> list = new ArrayList<>();
			for (Certificate c : chain) {
				list.add((X509Certificate) c);
			}
			X509Certificate cert = list.get(0);
			cert.checkValidity();
			boolean[] ku = cert.getKeyUsage();
			if (ku != null && !(ku[0] || ku[1])) {
				throw new CapiException("The certificate is not for signing", 10037);
			}
			return new Signer((PrivateKey) key, list);
		} catch (UnrecoverableKeyException e) {
			throw new CapiException("Wrong PIN: " + e.getMessage(), 2001);
		} catch (KeyStoreException e) {
			throw new CapiException("KeyStore not initialised: " + e.getMessage(), 10003);
		} catch (CertificateExpiredException e) {
			throw new CapiException("Signing certificate expired", 30000);
		} catch (CertificateNotYetValidException e) {
			throw new CapiException("Signing certificate not yet valid", 30001);
		} catch (GeneralSecurityException e) {
			throw new CapiException("Cannot read the key: " + e.getMessage(), 3000);
		}
	}

	protected static byte[] readAll(InputHandler in) throws CapiException {
		try (InputStream s = in.getInputAsNewStream()) {
			return s.readAllBytes();
		} catch (IOException e) {
			throw new CapiException("Cannot read the input: " + e.getMessage(), 4000);
		}
	}

	protected static void write(OutputHandler out, byte[] data) throws CapiException {
		try {
			out.write(data);
		} catch (IOException e) {
			throw new CapiException("Cannot write the output: " + e.getMessage(), 4001);
		}
	}

	/**
	 * A CAdES signer: signed attributes content-type, message-digest, signing-certificate-v2 and,
	 * when asked, signing-time (PAdES puts the time in the PDF instead).
	 */
	protected static SignerInfoGenerator signerInfoGenerator(Signer s, boolean signingTime) throws CapiException {
		try {
			byte[] certHash = MessageDigest.getInstance("SHA-256").digest(s.cert.getEncoded());
			X500Name issuer = X500Name.getInstance(s.cert.getIssuerX500Principal().getEncoded());
			ESSCertIDv2 id = new ESSCertIDv2(certHash,
					new IssuerSerial(new GeneralNames(new GeneralName(issuer)), s.cert.getSerialNumber()));
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
					new DERSet(new SigningCertificateV2(new ESSCertIDv2[] { id }))));
			DefaultSignedAttributeTableGenerator attrs = new DefaultSignedAttributeTableGenerator(new AttributeTable(v)) {
				@Override
				@SuppressWarnings("rawtypes")
				protected Hashtable createStandardAttributeTable(Map parameters) {
					Hashtable t = super.createStandardAttributeTable(parameters);
					if (!signingTime) {
						t.remove(CMSAttributes.signingTime);
					}
					return t;
				}
			};
			return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setSignedAttributeGenerator(attrs)
					.build(new JcaContentSignerBuilder(s.algorithm).build(s.key), s.cert);
		} catch (GeneralSecurityException | OperatorCreationException e) {
			throw new CapiException("Cannot prepare the signer: " + e.getMessage(), 3003);
		}
	}

	/**
	 * A CMS SignedData with one signer over content (encapsulated or detached) carrying the
	 * signer's chain, time-stamped at level T and LT; at LT, when validation, it also carries the
	 * chains and CRLs of signer and TSA.
	 */
	protected static CMSSignedData cmsSign(SignatureOptions o, Signer s, CMSTypedData content, boolean encapsulate,
			boolean signingTime, boolean validation) throws CapiException {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(signerInfoGenerator(s, signingTime));
			gen.addCertificates(new JcaCertStore(s.chain));
			CMSSignedData sd = gen.generate(content, encapsulate);
			List<SignerInformation> signers = new ArrayList<>();
			for (SignerInformation si : sd.getSignerInfos().getSigners()) {
				signers.add(stampSigner(o, si));
			}
			sd = CMSSignedData.replaceSigners(sd, new SignerInformationStore(signers));
			return validation ? addValidationData(o, sd, signers, s) : sd;
		} catch (CMSException | GeneralSecurityException e) {
			throw failure("Signature failed: ", e);
		}
	}

	/**
	 * At level LT: puts into sd the chains of signer s and of the TSAs of the given signer infos,
	 * and their CRLs. Other levels: sd unchanged.
	 */
	protected static CMSSignedData addValidationData(SignatureOptions o, CMSSignedData sd,
			Collection<SignerInformation> stamped, Signer s) throws CapiException {
		if (level(o) != SignatureLevel.LT) {
			return sd;
		}
		try {
			List<X509Certificate> start = new ArrayList<>(s.chain);
			for (SignerInformation si : stamped) {
				start.addAll(timeStampCerts(si));
			}
			ValidationData vd = validationData(o, start);
			Set<X509CertificateHolder> certs = new LinkedHashSet<>();
			for (Object h : sd.getCertificates().getMatches(null)) {
				certs.add((X509CertificateHolder) h);
			}
			for (X509Certificate c : vd.certs) {
				certs.add(new JcaX509CertificateHolder(c));
			}
			List<Object> crls = new ArrayList<>(sd.getCRLs().getMatches(null));
			for (X509CRL crl : vd.crls) {
				crls.add(new JcaX509CRLHolder(crl));
			}
			Store<X509CertificateHolder> certStore = new CollectionStore<>(certs);
			return CMSSignedData.replaceCertificatesAndCRLs(sd, certStore, sd.getAttributeCertificates(),
					new CollectionStore<>(crls));
		} catch (CMSException | GeneralSecurityException e) {
			throw new CapiException("Cannot add the validation data: " + e.getMessage(), 3003);
		}
	}

	/** The certificates inside the signature time stamps of si. */
	protected static List<X509Certificate> timeStampCerts(SignerInformation si) throws CapiException {
		List<X509Certificate> out = new ArrayList<>();
		AttributeTable ua = si.getUnsignedAttributes();
		if (ua == null) {
			return out;
		}
		try {
			JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
			ASN1EncodableVector all = ua.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			for (int i = 0; i < all.size(); i++) {
				Attribute a = (Attribute) all.get(i);
				for (int j = 0; j < a.getAttrValues().size(); j++) {
					TimeStampToken t = new TimeStampToken(new CMSSignedData(
							org.bouncycastle.asn1.cms.ContentInfo.getInstance(a.getAttrValues().getObjectAt(j))));
					for (Object h : t.getCertificates().getMatches(null)) {
						out.add(conv.getCertificate((X509CertificateHolder) h));
					}
				}
			}
			return out;
		} catch (Exception e) {
			throw new CapiException("Unreadable time stamp: " + e.getMessage(), 93000);
		}
	}

	/** si with a signature time stamp over its signature value at level T and LT; else si. */
	protected static SignerInformation stampSigner(SignatureOptions o, SignerInformation si) throws CapiException {
		if (level(o) == SignatureLevel.BES) {
			return si;
		}
		TimeStampToken tst = timeStamp(o, si.getSignature());
		AttributeTable ua = si.getUnsignedAttributes();
		ASN1EncodableVector v = ua == null ? new ASN1EncodableVector() : ua.toASN1EncodableVector();
		v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(tst.toCMSSignedData().toASN1Structure())));
		return SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(v));
	}

	/** A time stamp over data from the TSA of the options' time-stamp options. */
	protected static TimeStampToken timeStamp(SignatureOptions o, byte[] data) throws CapiException {
		TimeStampOptions t = o.timeStampOptions;
		if (t == null || t.client == null) {
			throw new CapiException("No TSA configured for level " + level(o), 93001);
		}
		if (t.digestAlgorithm != null && t.digestAlgorithm != DigestAlgorithm.SHA256) {
			throw new CapiException("TSA digest algorithm not supported: " + t.digestAlgorithm, 93002);
		}
		return t.client.stamp(data, t.certReq, t.policy);
	}

	/**
	 * The chains of the given certificates (completed with issuers from the trust store) and the
	 * CRLs their distribution points give, fetched over HTTP through the network settings.
	 */
	protected static ValidationData validationData(SignatureOptions o, Collection<X509Certificate> start)
			throws CapiException {
		ValidationData vd = new ValidationData();
		List<X509Certificate> todo = new ArrayList<>(start);
		while (!todo.isEmpty()) {
			X509Certificate c = todo.remove(0);
			if (vd.certs.contains(c)) {
				continue;
			}
			vd.certs.add(c);
			if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
				continue;
			}
			X509Certificate issuer = findIssuer(c, start, o);
			if (issuer != null) {
				todo.add(issuer);
			}
		}
		Map<String, X509CRL> byUrl = new LinkedHashMap<>();
		for (X509Certificate c : vd.certs) {
			if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
				continue;
			}
			for (String url : crlUrls(c)) {
				if (!byUrl.containsKey(url)) {
					byUrl.put(url, fetchCrl(url, o.networkConfig));
				}
			}
		}
		vd.crls.addAll(byUrl.values());
		return vd;
	}

	private static X509Certificate findIssuer(X509Certificate c, Collection<X509Certificate> known, SignatureOptions o) {
		for (X509Certificate k : known) {
			if (k.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
				try {
					c.verify(k.getPublicKey());
					return k;
				} catch (GeneralSecurityException e) {
					// another key of the same name
				}
			}
		}
		return o.certdb == null ? null : o.certdb.findIssuer(c);
	}

	private static List<String> crlUrls(X509Certificate c) throws CapiException {
		List<String> out = new ArrayList<>();
		try {
			CRLDistPoint cdp = CRLDistPoint.fromExtensions(new JcaX509CertificateHolder(c).getExtensions());
			if (cdp == null) {
				return out;
			}
			for (DistributionPoint dp : cdp.getDistributionPoints()) {
				DistributionPointName n = dp.getDistributionPoint();
				if (n == null || n.getType() != DistributionPointName.FULL_NAME) {
					continue;
				}
				for (GeneralName g : GeneralNames.getInstance(n.getName()).getNames()) {
					String u = g.getTagNo() == GeneralName.uniformResourceIdentifier ? g.getName().toString() : "";
					if (u.startsWith("http://") || u.startsWith("https://")) {
						out.add(u);
					}
				}
			}
			return out;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CapiException("Bad CRL distribution points in certificate: " + e.getMessage(), 30002);
		}
	}

	private static X509CRL fetchCrl(String url, NetworkConfig nc) throws CapiException {
		try {
			URL u = new URL(url);
			HttpURLConnection con = new UrlClient(nc, logger).getHttpURLConnection(u, null);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode());
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				in.transferTo(b);
				return (X509CRL) CertificateFactory.getInstance("X.509")
						.generateCRL(new java.io.ByteArrayInputStream(b.toByteArray()));
			}
		} catch (GeneralSecurityException e) {
			throw new CapiException("Bad CRL from " + url + ": " + e.getMessage(), 31000);
		} catch (Exception e) {
			throw new CapiException("Cannot retrieve the CRL " + url + ": " + e.getMessage(), 31005);
		}
	}
}
