// Stand-in for the crypto library's XAdES generator (it.actalis.ellips.capi.xades.XadesSignatureGenerator):
// an XML signature made with the JDK's XML signature API plus XAdES v1.3.2 qualifying properties
// (SignedProperties with SigningTime and SigningCertificate). ENVELOPED (the default) appends the
// signature to the XML document's root element; ENVELOPING (for any content) makes a ds:Signature
// document holding the content in Base64 in a ds:Object. Level T adds a SignatureTimeStamp over the
// exclusive-canonical ds:SignatureValue, LT also CertificateValues and RevocationValues (CRLs).
// addSign() adds another enveloped signature (earlier ones stay valid: each reference leaves out every
// ds:Signature); XAdES counter-signatures are not supported.
package it.actalis.ellips.capi.xades;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.xades.exception.XadesModeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class XadesSignatureGenerator extends SignatureGenerator {

	private static final String DS = XMLSignature.XMLNS;
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
	private static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

	public XadesSignatureGenerator() {
	}

	@Override
	public void sign(SignatureOptions opts) throws CapiException {
		checkCommon(opts);
		SignatureMode mode = mode(opts) == null ? SignatureMode.ENVELOPED : mode(opts);
		byte[] content = readAll(opts.getInput());
		Document doc = parseXml(content);
		if (mode == SignatureMode.DETACHED) {
			throw new XadesModeException("Detached XAdES is not supported",
					doc != null ? SignatureMode.ENVELOPED : SignatureMode.ENVELOPING);
		}
		if (mode == SignatureMode.ENVELOPED && doc == null) {
			throw new XadesModeException("The input is not XML: an enveloped signature is not possible",
					SignatureMode.ENVELOPING);
		}
		Signer s = signer(opts);
		if (mode == SignatureMode.ENVELOPED) {
			signInto(opts, s, doc, null);
		} else {
			doc = newDocument();
			signInto(opts, s, doc, content);
		}
		write(opts.getOutput(), serialize(doc));
	}

	@Override
	public void addSign(SignatureOptions opts) throws CapiException {
		checkCommon(opts);
		if (signaturePath(opts) != null) {
			throw new CapiException("XAdES counter-signatures are not supported", 1004);
		}
		Document doc = parseXml(readAll(opts.getInput()));
		if (doc == null) {
			throw new CapiException("The input is not XML", 1002);
		}
		Element root = doc.getDocumentElement();
		if (DS.equals(root.getNamespaceURI()) && "Signature".equals(root.getLocalName())) {
			throw new CapiException("An enveloping XAdES signature cannot take a further signature", 1004);
		}
		signInto(opts, signer(opts), doc, null);
		write(opts.getOutput(), serialize(doc));
	}

	/**
	 * Signs doc: enveloped under its root when content is null, else an enveloping signature that
	 * becomes the root of the empty doc and holds content.
	 */
	private static void signInto(SignatureOptions opts, Signer s, Document doc, byte[] content) throws CapiException {
		try {
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			String id = UUID.randomUUID().toString();
			String sigId = "xades-" + id;
			String propsId = "xades-props-" + id;
			DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);

			List<XMLObject> objects = new ArrayList<>();
			Reference dataRef;
			if (content == null) {
				List<Transform> transforms = Arrays.asList(
						fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(Collections.singletonList(
								new XPathType("//dsig:Signature", XPathType.Filter.SUBTRACT,
										Collections.singletonMap("dsig", DS))))));
				dataRef = fac.newReference("", sha256, transforms, null, "ref-" + id);
			} else {
				String objId = "content-" + id;
				objects.add(fac.newXMLObject(Collections.singletonList(new DOMStructure(
						doc.createTextNode(Base64.getMimeEncoder().encodeToString(content)))), objId, null,
						"http://www.w3.org/2000/09/xmldsig#base64"));
				dataRef = fac.newReference("#" + objId, sha256,
						Collections.singletonList(fac.newTransform(Transform.BASE64, (TransformParameterSpec) null)),
						null, "ref-" + id);
			}

			Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
			qp.setAttributeNS(XMLNS, "xmlns:xades", XADES);
			qp.setAttributeNS(XMLNS, "xmlns:ds", DS);
			qp.setAttribute("Target", "#" + sigId);
			Element sp = child(qp, XADES, "xades:SignedProperties");
			sp.setAttribute("Id", propsId);
			sp.setIdAttribute("Id", true);
			Element ssp = child(sp, XADES, "xades:SignedSignatureProperties");
			child(ssp, XADES, "xades:SigningTime").setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
			Element cert = child(child(ssp, XADES, "xades:SigningCertificate"), XADES, "xades:Cert");
			Element certDigest = child(cert, XADES, "xades:CertDigest");
			child(certDigest, DS, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA256);
			child(certDigest, DS, "ds:DigestValue").setTextContent(Base64.getEncoder()
					.encodeToString(MessageDigest.getInstance("SHA-256").digest(s.cert.getEncoded())));
			Element issuerSerial = child(cert, XADES, "xades:IssuerSerial");
			child(issuerSerial, DS, "ds:X509IssuerName").setTextContent(s.cert.getIssuerX500Principal().getName());
			child(issuerSerial, DS, "ds:X509SerialNumber").setTextContent(s.cert.getSerialNumber().toString());
			objects.add(fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null));

			Reference propsRef = fac.newReference("#" + propsId, sha256,
					Collections.singletonList(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
					SIGNED_PROPERTIES, null);
			String sigAlg = s.algorithm.endsWith("ECDSA") ? SignatureMethod.ECDSA_SHA256
					: s.algorithm.endsWith("DSA") ? SignatureMethod.DSA_SHA256 : SignatureMethod.RSA_SHA256;
			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(sigAlg, null), Arrays.asList(dataRef, propsRef));
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(new ArrayList<Object>(s.chain))));
			XMLSignature sig = fac.newXMLSignature(si, ki, objects, sigId, "value-" + id);

			DOMSignContext ctx = new DOMSignContext(s.key, content == null ? doc.getDocumentElement() : doc);
			ctx.putNamespacePrefix(DS, "ds");
			ctx.setIdAttributeNS(sp, null, "Id");
			sig.sign(ctx);

			if (level(opts) != SignatureLevel.BES) {
				addUnsignedProperties(opts, s, doc, qp, "value-" + id);
			}
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			throw failure("XAdES signature failed: ", e);
		}
	}

	/** SignatureTimeStamp (T) plus CertificateValues and RevocationValues (LT). */
	private static void addUnsignedProperties(SignatureOptions opts, Signer s, Document doc, Element qp, String valueId)
			throws CapiException, GeneralSecurityException {
		Element value = null;
		for (Node n = qp.getParentNode(); n != null && value == null; n = n.getParentNode()) {
			if (n instanceof Element && "Signature".equals(n.getLocalName())) {
				value = (Element) ((Element) n).getElementsByTagNameNS(DS, "SignatureValue").item(0);
			}
		}
		if (value == null) {
			throw new CapiException("ds:SignatureValue not found", 3003);
		}
		TimeStampToken token = timeStamp(opts, exclusiveC14n(value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		Element usp = child(child(qp, XADES, "xades:UnsignedProperties"), XADES, "xades:UnsignedSignatureProperties");
		Element sts = child(usp, XADES, "xades:SignatureTimeStamp");
		sts.setAttribute("Id", "ts-" + valueId);
		child(sts, DS, "ds:CanonicalizationMethod").setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
		try {
			child(sts, XADES, "xades:EncapsulatedTimeStamp")
					.setTextContent(Base64.getEncoder().encodeToString(token.getEncoded()));
		} catch (java.io.IOException e) {
			throw new CapiException("Cannot encode the time stamp: " + e.getMessage(), 93000);
		}
		if (level(opts) != SignatureLevel.LT) {
			return;
		}
		List<X509Certificate> start = new ArrayList<>(s.chain);
		for (Object h : token.getCertificates().getMatches(null)) {
			start.add(new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
					.getCertificate((org.bouncycastle.cert.X509CertificateHolder) h));
		}
		ValidationData vd = validationData(opts, start);
		Element cv = child(usp, XADES, "xades:CertificateValues");
		for (X509Certificate c : vd.certs) {
			child(cv, XADES, "xades:EncapsulatedX509Certificate")
					.setTextContent(Base64.getEncoder().encodeToString(c.getEncoded()));
		}
		Element crls = child(child(usp, XADES, "xades:RevocationValues"), XADES, "xades:CRLValues");
		for (X509CRL crl : vd.crls) {
			child(crls, XADES, "xades:EncapsulatedCRLValue")
					.setTextContent(Base64.getEncoder().encodeToString(crl.getEncoded()));
		}
	}

	/**
	 * Exclusive canonical form of an element holding only text (ds:SignatureValue): its own
	 * namespace, its attributes in canonical order, the escaped text.
	 */
	private static String exclusiveC14n(Element e) {
		StringBuilder b = new StringBuilder("<").append(e.getTagName());
		String prefix = e.getPrefix();
		b.append(prefix == null ? " xmlns" : " xmlns:" + prefix).append("=\"").append(escape(e.getNamespaceURI(), true))
				.append('"');
		List<Attr> attrs = new ArrayList<>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			if (!XMLNS.equals(a.getNamespaceURI())) {
				attrs.add(a);
			}
		}
		attrs.sort((x, y) -> {
			String nx = x.getNamespaceURI() == null ? "" : x.getNamespaceURI();
			String ny = y.getNamespaceURI() == null ? "" : y.getNamespaceURI();
			int c = nx.compareTo(ny);
			String lx = x.getLocalName() == null ? x.getName() : x.getLocalName();
			String ly = y.getLocalName() == null ? y.getName() : y.getLocalName();
			return c != 0 ? c : lx.compareTo(ly);
		});
		for (Attr a : attrs) {
			b.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue(), true)).append('"');
		}
		return b.append('>').append(escape(e.getTextContent(), false)).append("</").append(e.getTagName()).append('>')
				.toString();
	}

	private static String escape(String s, boolean attr) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append(attr ? ">" : "&gt;"); break;
			case '"': b.append(attr ? "&quot;" : "\""); break;
			case '\t': b.append(attr ? "&#x9;" : "\t"); break;
			case '\n': b.append(attr ? "&#xA;" : "\n"); break;
			case '\r': b.append("&#xD;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	private static Element child(Element parent, String ns, String name) {
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		parent.appendChild(e);
		return e;
	}

	/** The parsed document, or null when data is not well-formed XML. */
	private static Document parseXml(byte[] data) {
		try {
			return builder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	private static Document newDocument() throws CapiException {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			throw new CapiException("XML parser unavailable: " + e.getMessage(), 1003);
		}
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setExpandEntityReferences(false);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new DefaultHandler());
		return b;
	}

	private static byte[] serialize(Document doc) throws CapiException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "no");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new CapiException("Cannot write the XML: " + e.getMessage(), 4001);
		}
	}
}
