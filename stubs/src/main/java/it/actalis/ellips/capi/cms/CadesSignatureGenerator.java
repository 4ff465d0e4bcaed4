// Stand-in for the crypto library's CAdES generator (it.actalis.ellips.capi.cms.CadesSignatureGenerator):
// a CMS SignedData (.p7m) over the input, enveloping (content inside) unless the mode is DETACHED, with
// the signed attributes signing-certificate-v2 and signing-time, time-stamped at level T and with
// chain and CRLs at level LT. addSign() adds a parallel signer over the same content, or countersigns
// the signer named by the signature path ("0" = first signer, "0/1" = its second counter-signer).
package it.actalis.ellips.capi.cms;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.CollectionStore;

public class CadesSignatureGenerator extends SignatureGenerator {

	public CadesSignatureGenerator() {
	}

	@Override
	public void sign(SignatureOptions opts) throws CapiException {
		checkCommon(opts);
		SignatureMode mode = mode(opts) == null ? SignatureMode.ENVELOPING : mode(opts);
		if (mode == SignatureMode.ENVELOPED) {
			throw new CapiException("CAdES cannot be enveloped", 1004);
		}
		Signer s = signer(opts);
		byte[] content = readAll(opts.getInput());
		CMSSignedData sd = cmsSign(opts, s, new CMSProcessableByteArray(content), mode == SignatureMode.ENVELOPING,
				true, true);
		write(opts.getOutput(), encode(sd));
		logger.debug("CAdES signature written for " + s.cert.getSubjectX500Principal());
	}

	@Override
	public void addSign(SignatureOptions opts) throws CapiException {
		checkCommon(opts);
		Signer s = signer(opts);
		CMSSignedData orig = parse(readAll(opts.getInput()));
		List<SignerInformation> top = new ArrayList<>(orig.getSignerInfos().getSigners());
		String path = signaturePath(opts);
		CMSSignedData result;
		try {
			if (path == null) {
				if (orig.getSignedContent() == null) {
					throw new CapiException("The signature holds no content to sign", 1002);
				}
				CMSTypedData content = new CMSProcessableByteArray(new ASN1ObjectIdentifier(orig.getSignedContentTypeOID()),
						(byte[]) orig.getSignedContent().getContent());
				CMSSignedData added = cmsSign(opts, s, content, true, true, true);
				top.addAll(added.getSignerInfos().getSigners());
				result = merge(CMSSignedData.replaceSigners(orig, new SignerInformationStore(top)),
						added.getCertificates().getMatches(null), added.getCRLs().getMatches(null));
			} else {
				int[] idx = parsePath(path);
				if (idx[0] >= top.size()) {
					throw new CapiException("No signer at " + path, 1002);
				}
				List<SignerInformation> added = new ArrayList<>();
				top.set(idx[0], counterSign(top.get(idx[0]), idx, 1, opts, s, added, path));
				List<X509CertificateHolder> chain = new ArrayList<>();
				for (X509Certificate c : s.chain) {
					chain.add(new JcaX509CertificateHolder(c));
				}
				result = merge(CMSSignedData.replaceSigners(orig, new SignerInformationStore(top)), chain,
						new ArrayList<>());
				result = addValidationData(opts, result, added, s);
			}
		} catch (CMSException | CertificateEncodingException e) {
			throw failure("Signature failed: ", e);
		}
		write(opts.getOutput(), encode(result));
	}

	/** si with a new counter-signer at the end of path (idx from depth on). */
	private static SignerInformation counterSign(SignerInformation si, int[] idx, int depth, SignatureOptions opts,
			Signer s, List<SignerInformation> added, String path) throws CapiException, CMSException {
		if (depth == idx.length) {
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSignerInfoGenerator(signerInfoGenerator(s, true));
			List<SignerInformation> cs = new ArrayList<>();
			for (SignerInformation c : g.generateCounterSigners(si).getSigners()) {
				cs.add(stampSigner(opts, c));
			}
			added.addAll(cs);
			return SignerInformation.addCounterSigners(si, new SignerInformationStore(cs));
		}
		List<SignerInformation> children = new ArrayList<>(si.getCounterSignatures().getSigners());
		if (idx[depth] >= children.size()) {
			throw new CapiException("No signer at " + path, 1002);
		}
		SignerInformation child = counterSign(children.get(idx[depth]), idx, depth + 1, opts, s, added, path);
		// Rebuild the unsigned attributes with the changed counter-signer in its place.
		ASN1EncodableVector attrs = si.getUnsignedAttributes().toASN1EncodableVector();
		ASN1EncodableVector out = new ASN1EncodableVector();
		int n = 0;
		for (int i = 0; i < attrs.size(); i++) {
			Attribute a = Attribute.getInstance(attrs.get(i));
			if (!CMSAttributes.counterSignature.equals(a.getAttrType())) {
				out.add(a);
				continue;
			}
			ASN1EncodableVector values = new ASN1EncodableVector();
			for (ASN1Encodable v : a.getAttributeValues()) {
				values.add(n++ == idx[depth] ? child.toASN1Structure() : v);
			}
			out.add(new Attribute(a.getAttrType(), new DERSet(values)));
		}
		return SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(out));
	}

	/** sd with the certificates and CRLs added (no duplicates). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static CMSSignedData merge(CMSSignedData sd, Collection<X509CertificateHolder> moreCerts, Collection<?> moreCrls)
			throws CMSException {
		List<X509CertificateHolder> certs = new ArrayList<>(sd.getCertificates().getMatches(null));
		for (X509CertificateHolder c : moreCerts) {
			if (!certs.contains(c)) {
				certs.add(c);
			}
		}
		List crls = new ArrayList(sd.getCRLs().getMatches(null));
		for (Object c : moreCrls) {
			if (!crls.contains(c)) {
				crls.add(c);
			}
		}
		return CMSSignedData.replaceCertificatesAndCRLs(sd, new CollectionStore<>(certs),
				sd.getAttributeCertificates(), new CollectionStore<>(crls));
	}

	/** A CMS SignedData from DER/BER bytes, or from their Base64 (PEM) form. */
	private static CMSSignedData parse(byte[] data) throws CapiException {
		try {
			if (data.length > 0 && data[0] != 0x30) {
				String text = new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----", "");
				data = Base64.getMimeDecoder().decode(text.trim());
			}
			return new CMSSignedData(data);
		} catch (CMSException | IllegalArgumentException e) {
			throw new CapiException("The input is not a CAdES signature: " + e.getMessage(), 1002);
		}
	}

	/**
	 * Definite-length encoding that keeps the signers in the order they were added, so signature
	 * paths stay valid after a further signature.
	 */
	private static byte[] encode(CMSSignedData sd) throws CapiException {
		try {
			return sd.getEncoded(ASN1Encoding.DL);
		} catch (IOException e) {
			throw new CapiException("Cannot encode the signature: " + e.getMessage(), 3003);
		}
	}
}
