// Stand-in for the crypto library's certificate wrapper (it.actalis.ellips.capi.core.Certificate):
// an X.509 certificate read from DER or PEM, with its names, extensions and ETSI QC statements
// (read with the JDK and BouncyCastle). Equal when the DER encodings are equal.
package it.actalis.ellips.capi.core;

import it.actalis.ellips.capi.core.qc.PdsLocation;
import it.actalis.ellips.capi.core.qc.QcKnown;
import it.actalis.ellips.capi.core.qc.QcSimple;
import it.actalis.ellips.capi.core.qc.QcStatement;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.util.encoders.Hex;

public class Certificate {

	private static final ASN1ObjectIdentifier QC_PDS = new ASN1ObjectIdentifier("0.4.0.1862.1.5");
	private static final ASN1ObjectIdentifier QC_TYPE = new ASN1ObjectIdentifier("0.4.0.1862.1.6");

	private final X509Certificate x509;

	public Certificate(X509Certificate x509) {
		this.x509 = x509;
	}

	/** Reads a DER or PEM certificate; bad input gives CapiException 30002. */
	public Certificate(byte[] encoding) throws CapiException {
		if (encoding == null) {
			throw new CapiException("Null certificate encoding", 1001);
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			this.x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoding));
		} catch (CertificateException | RuntimeException e) {
			CapiException ce = new CapiException("Invalid certificate format: " + e.getMessage(), 30002);
			ce.initCause(e);
			throw ce;
		}
	}

	public X509Certificate getInternalCert() {
		return x509;
	}

	/** The subject's common name, or the whole subject DN when it has none. */
	public String getName() {
		X500Name subject = X500Name.getInstance(x509.getSubjectX500Principal().getEncoded());
		RDN[] cns = subject.getRDNs(BCStyle.CN);
		if (cns.length > 0 && cns[0].getFirst() != null) {
			return IETFUtils.valueToString(cns[0].getFirst().getValue());
		}
		return getSubjectDN();
	}

	public String getSubjectDN() {
		return x509.getSubjectX500Principal().getName();
	}

	public String getIssuerDN() {
		return x509.getIssuerX500Principal().getName();
	}

	public boolean isCompliant() {
		return findStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance) != null;
	}

	public boolean isSSCD() {
		return findStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) != null;
	}

	public String getQcStatementLimitValue() {
		QCStatement st = findStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue);
		return st == null ? null : limitText(st.getStatementInfo());
	}

	public String getQcStatementRetention() {
		QCStatement st = findStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod);
		return st == null ? null : retentionText(st.getStatementInfo());
	}

	public List<PdsLocation> getQcPdsLocation() {
		QCStatement st = findStatement(QC_PDS);
		if (st == null || st.getStatementInfo() == null) {
			return null;
		}
		List<PdsLocation> list = new ArrayList<>();
		for (ASN1Encodable e : ASN1Sequence.getInstance(st.getStatementInfo())) {
			ASN1Sequence loc = ASN1Sequence.getInstance(e);
			String url = loc.size() > 0 ? text(loc.getObjectAt(0)) : null;
			String lang = loc.size() > 1 ? text(loc.getObjectAt(1)) : null;
			list.add(new PdsLocation(url, lang));
		}
		return list;
	}

	public List<String> getQcStatementType() {
		QCStatement st = findStatement(QC_TYPE);
		if (st == null || st.getStatementInfo() == null) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for (ASN1Encodable e : ASN1Sequence.getInstance(st.getStatementInfo())) {
			list.add(ASN1ObjectIdentifier.getInstance(e).getId());
		}
		return list;
	}

	/** The subject key identifier, empty when the certificate has none. */
	public byte[] getSubjectKeyIdentifier() {
		byte[] ext = x509.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		if (ext == null) {
			return new byte[0];
		}
		try {
			return SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier();
		} catch (RuntimeException e) {
			return new byte[0];
		}
	}

	public X500Name getX500IssuerName() throws CapiException {
		try {
			return X500Name.getInstance(x509.getIssuerX500Principal().getEncoded());
		} catch (RuntimeException e) {
			throw certError(e);
		}
	}

	public X500Name getX500SubjectName() throws CapiException {
		try {
			return X500Name.getInstance(x509.getSubjectX500Principal().getEncoded());
		} catch (RuntimeException e) {
			throw certError(e);
		}
	}

	public BigInteger getSerialNumber() throws CapiException {
		return x509.getSerialNumber();
	}

	public int getVersion() throws CapiException {
		return x509.getVersion();
	}

	/** Upper-case hex digest of the DER encoding, e.g. getFingerprint("SHA-256"). */
	public String getFingerprint(String algorithm) throws CapiException {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return Hex.toHexString(md.digest(x509.getEncoded())).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			CapiException ce = new CapiException("Unsupported digest algorithm " + algorithm, 3011);
			ce.initCause(e);
			throw ce;
		} catch (CertificateEncodingException e) {
			throw certError(e);
		}
	}

	public String getSigAlgName() throws CapiException {
		return x509.getSigAlgName();
	}

	/** Key algorithm and size, e.g. "RSA (2048 bit)". */
	public String getSubjectPublicKeyInfo() throws CapiException {
		PublicKey key = x509.getPublicKey();
		int bits = -1;
		if (key instanceof RSAPublicKey) {
			bits = ((RSAPublicKey) key).getModulus().bitLength();
		} else if (key instanceof ECPublicKey) {
			bits = ((ECPublicKey) key).getParams().getOrder().bitLength();
		} else if (key instanceof DSAPublicKey) {
			bits = ((DSAPublicKey) key).getParams().getP().bitLength();
		}
		return bits > 0 ? key.getAlgorithm() + " (" + bits + " bit)" : key.getAlgorithm();
	}

	/** URLs of the CRL distribution points; empty when there are none. */
	public String[] getCdpURLs() throws CapiException {
		List<String> urls = new ArrayList<>();
		try {
			ASN1Primitive ext = extension(Extension.cRLDistributionPoints);
			if (ext != null) {
				for (DistributionPoint dp : CRLDistPoint.getInstance(ext).getDistributionPoints()) {
					DistributionPointName name = dp.getDistributionPoint();
					if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
						for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
							if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
								urls.add(text(gn.getName()));
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			throw certError(e);
		}
		return urls.toArray(new String[0]);
	}

	/** One entry per policy: its OID followed by its qualifiers (CPS URI, notice text), joined by separator. */
	public String[] getPolicies(char separator) throws CapiException {
		List<String> out = new ArrayList<>();
		try {
			ASN1Primitive ext = extension(Extension.certificatePolicies);
			if (ext != null) {
				for (PolicyInformation pi : CertificatePolicies.getInstance(ext).getPolicyInformation()) {
					StringBuilder sb = new StringBuilder(pi.getPolicyIdentifier().getId());
					if (pi.getPolicyQualifiers() != null) {
						for (ASN1Encodable q : pi.getPolicyQualifiers()) {
							PolicyQualifierInfo pqi = PolicyQualifierInfo.getInstance(q);
							String value;
							if (PolicyQualifierId.id_qt_cps.equals(pqi.getPolicyQualifierId())) {
								value = text(pqi.getQualifier());
							} else if (PolicyQualifierId.id_qt_unotice.equals(pqi.getPolicyQualifierId())) {
								UserNotice un = UserNotice.getInstance(pqi.getQualifier());
								value = un.getExplicitText() == null ? null : un.getExplicitText().getString();
							} else {
								value = null;
							}
							if (value != null) {
								sb.append(separator).append(value);
							}
						}
					}
					out.add(sb.toString());
				}
			}
		} catch (RuntimeException e) {
			throw certError(e);
		}
		return out.toArray(new String[0]);
	}

	/** Every QC statement: QcKnown for the ETSI ones, QcSimple for the rest; null without the extension. */
	public List<? extends QcStatement> getQCStatements() throws CapiException {
		List<QCStatement> sts;
		try {
			sts = statements();
		} catch (RuntimeException e) {
			throw certError(e);
		}
		if (sts == null) {
			return null;
		}
		List<QcStatement> list = new ArrayList<>();
		for (QCStatement st : sts) {
			String oid = st.getStatementId().getId();
			QcKnown.Type type = QcKnown.Type.fromOid(oid);
			ASN1Encodable info = st.getStatementInfo();
			if (type == null) {
				list.add(new QcSimple(oid, info == null ? null : text(info)));
				continue;
			}
			String value;
			switch (type) {
			case QC_LIMIT_VALUE:
				value = limitText(info);
				break;
			case QC_RETENTION_PERIOD:
				value = retentionText(info);
				break;
			case QC_PDS:
				StringBuilder sb = new StringBuilder();
				for (PdsLocation p : getQcPdsLocation()) {
					sb.append(sb.length() > 0 ? " " : "").append(p.getUrl()).append(" (").append(p.getLanguage()).append(")");
				}
				value = sb.toString();
				break;
			case QC_TYPE:
				value = String.join(" ", getQcStatementType());
				break;
			default:
				value = null;
			}
			list.add(new QcKnown(type, value));
		}
		return list;
	}

	/** Authority information access entries as "method=location;"; null without the extension. */
	public String[] getAuthorityInfoAccess() throws CapiException {
		try {
			ASN1Primitive ext = extension(Extension.authorityInfoAccess);
			if (ext == null) {
				return null;
			}
			List<String> out = new ArrayList<>();
			for (AccessDescription ad : AuthorityInformationAccess.getInstance(ext).getAccessDescriptions()) {
				String method;
				if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())) {
					method = "OCSP";
				} else if (AccessDescription.id_ad_caIssuers.equals(ad.getAccessMethod())) {
					method = "CA Issuers";
				} else {
					method = ad.getAccessMethod().getId();
				}
				out.add(method + "=" + text(ad.getAccessLocation().getName()) + ";");
			}
			return out.toArray(new String[0]);
		} catch (RuntimeException e) {
			throw certError(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Certificate)) {
			return false;
		}
		return Arrays.equals(der(), ((Certificate) o).der());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der());
	}

	private byte[] der() {
		try {
			return x509.getEncoded();
		} catch (CertificateEncodingException e) {
			return new byte[0];
		}
	}

	private ASN1Primitive extension(ASN1ObjectIdentifier oid) {
		byte[] ext = x509.getExtensionValue(oid.getId());
		if (ext == null) {
			return null;
		}
		try {
			return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets());
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("bad extension " + oid.getId(), e);
		}
	}

	private List<QCStatement> statements() {
		ASN1Primitive ext = extension(Extension.qCStatements);
		if (ext == null) {
			return null;
		}
		List<QCStatement> list = new ArrayList<>();
		for (ASN1Encodable e : ASN1Sequence.getInstance(ext)) {
			list.add(QCStatement.getInstance(e));
		}
		return list;
	}

	private QCStatement findStatement(ASN1ObjectIdentifier oid) {
		try {
			List<QCStatement> sts = statements();
			if (sts != null) {
				for (QCStatement st : sts) {
					if (oid.equals(st.getStatementId())) {
						return st;
					}
				}
			}
		} catch (RuntimeException e) {
			// an unreadable extension counts as absent
		}
		return null;
	}

	/** "amount currency", e.g. MonetaryValue(EUR, 5, 3) gives "5000 EUR". */
	private static String limitText(ASN1Encodable info) {
		if (info == null) {
			return null;
		}
		MonetaryValue mv = MonetaryValue.getInstance(info);
		BigDecimal amount = new BigDecimal(mv.getAmount()).scaleByPowerOfTen(mv.getExponent().intValue());
		String currency = mv.getCurrency().isAlphabetic() ? mv.getCurrency().getAlphabetic()
				: String.valueOf(mv.getCurrency().getNumeric());
		return amount.toPlainString() + " " + currency;
	}

	private static String retentionText(ASN1Encodable info) {
		return info == null ? null : ASN1Integer.getInstance(info).getValue().toString();
	}

	private static String text(ASN1Encodable e) {
		if (e instanceof ASN1String) {
			return ((ASN1String) e).getString();
		}
		if (e instanceof ASN1ObjectIdentifier) {
			return ((ASN1ObjectIdentifier) e).getId();
		}
		return e.toString();
	}

	private static CapiException certError(Exception e) {
		CapiException ce = new CapiException("Invalid certificate: " + e.getMessage(), 30002);
		ce.initCause(e);
		return ce;
	}
}
