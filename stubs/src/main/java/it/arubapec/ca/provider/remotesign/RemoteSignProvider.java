// Part of the stand-in remote signature library (it.arubapec.ca.provider.remotesign): the JCA pieces
// behind ASUtils.openSession. The key store holds a handle, not a key; the provider's Signature
// services accept only that handle and have the remote signature service sign the digest with
// the signing PIN. Registered (last) on first use, so ordinary keys never reach it. A refusal of
// the service fails the signature with a SignatureException whose cause is a CapiException
// carrying the program's error code (wrong PIN 2016, ...).
package it.arubapec.ca.provider.remotesign;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

final class RemoteSignProvider extends Provider {

	private static final long serialVersionUID = 1L;
	private static final RemoteSignProvider INSTANCE = new RemoteSignProvider();

	static {
		Security.addProvider(INSTANCE);
	}

	/** Where and with which session the service signs. */
	static final class Session {
		final List<String> servers;
		final NetworkConfig networkConfig;
		final String token;

		Session(List<String> servers, NetworkConfig networkConfig, String token) {
			this.servers = servers;
			this.networkConfig = networkConfig;
			this.token = token;
		}
	}

	/** The signing key as a handle: the session plus the PIN given to KeyStore.getKey. */
	private static final class RemoteKey implements PrivateKey {
		private static final long serialVersionUID = 1L;
		final transient Session session;
		final String pin;

		RemoteKey(Session session, String pin) {
			this.session = session;
			this.pin = pin;
		}

		@Override
		public String getAlgorithm() {
			return "RSA";
		}

		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	private RemoteSignProvider() {
		super("StandInRemoteSign", "1.0", "Remote signature service keys (stand-in)");
		addSignature("SHA256withRSA", NISTObjectIdentifiers.id_sha256, "SHA-256", "1.2.840.113549.1.1.11");
		addSignature("SHA384withRSA", NISTObjectIdentifiers.id_sha384, "SHA-384", "1.2.840.113549.1.1.12");
		addSignature("SHA512withRSA", NISTObjectIdentifiers.id_sha512, "SHA-512", "1.2.840.113549.1.1.13");
		addSignature("NONEwithRSA", null, null, null);
	}

	private void addSignature(String name, ASN1ObjectIdentifier digestOid, String digestName, String oid) {
		List<String> aliases = oid == null ? null : List.of(oid, "OID." + oid);
		putService(new Service(this, "Signature", name, RemoteSignProvider.class.getName() + "$" + name, aliases, null) {
			@Override
			public boolean supportsParameter(Object parameter) {
				return parameter instanceof RemoteKey;
			}

			@Override
			public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
				return new RemoteSignature(digestOid, digestName);
			}
		});
	}

	/** A key store over one remote key entry; read only. */
	static KeyStore keyStore(String alias, X509Certificate[] chain, Session session) throws ACPException {
		KeyStore ks = new KeyStore(new RemoteKeyStore(alias, chain, session), INSTANCE, "RemoteSign") {
		};
		try {
			ks.load(null, null);
		} catch (IOException | NoSuchAlgorithmException | CertificateException e) {
			throw new ACPException("FFFF", e.getMessage());
		}
		return ks;
	}

	/** Signs the DigestInfo of the data on the service; NONEwithRSA sends the data as it is. */
	private static final class RemoteSignature extends SignatureSpi {
		private final ASN1ObjectIdentifier digestOid;
		private final MessageDigest digest;
		private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		private RemoteKey key;

		RemoteSignature(ASN1ObjectIdentifier digestOid, String digestName) throws NoSuchAlgorithmException {
			this.digestOid = digestOid;
			this.digest = digestName == null ? null : MessageDigest.getInstance(digestName);
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			if (!(privateKey instanceof RemoteKey)) {
				throw new InvalidKeyException("Not a remote signature key");
			}
			key = (RemoteKey) privateKey;
			reset();
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("Remote keys only sign");
		}

		@Override
		protected void engineUpdate(byte b) {
			engineUpdate(new byte[] { b }, 0, 1);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			if (digest != null) {
				digest.update(b, off, len);
			} else {
				raw.write(b, off, len);
			}
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			if (key == null) {
				throw new SignatureException("Not initialised for signing");
			}
			try {
				byte[] toSign = digest == null ? raw.toByteArray()
						: new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), digest.digest()).getEncoded(ASN1Encoding.DER);
				Map<String, String> params = new LinkedHashMap<>();
				params.put("session", key.session.token == null ? "" : key.session.token);
				params.put("pin", key.pin);
				params.put("data", Base64.getEncoder().encodeToString(toSign));
				String sig = ASUtils.call(key.session.servers, key.session.networkConfig, "sign", params).get("signature");
				if (sig == null) {
					throw new SignatureException("The service sent no signature");
				}
				return Base64.getDecoder().decode(sig);
			} catch (ACPException e) {
				// The cause is the crypto library's exception with the program's code for the
				// refusal (its own cause the service's answer), so callers can report it.
				CapiException c = new CapiException("Remote signature refused: " + e.getMessage(), capiCode(e.getCode()));
				c.initCause(e);
				throw new SignatureException(c.getMessage(), c);
			} catch (IOException e) {
				throw new SignatureException(e.getMessage(), e);
			} finally {
				reset();
			}
		}

		/** Invalid user 2013, password 2012, OTP 2014, session (login) 2015, PIN 2016; no server 91002. */
		private static int capiCode(String acpCode) {
			switch (acpCode) {
			case "0001":
				return 2013;
			case "0002":
			case "0005":
				return 2012;
			case "0003":
				return 2014;
			case "0004":
				return 2016;
			case "0006":
				return 2015;
			case "FFFF":
				return 91002;
			default:
				return 3003;
			}
		}

		private void reset() {
			if (digest != null) {
				digest.reset();
			}
			raw.reset();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("Remote keys only sign");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException("No parameters");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException("No parameters");
		}
	}

	private static final class RemoteKeyStore extends KeyStoreSpi {
		private final String alias;
		private final X509Certificate[] chain;
		private final Session session;
		private final Date created = new Date();

		RemoteKeyStore(String alias, X509Certificate[] chain, Session session) {
			this.alias = alias;
			this.chain = chain;
			this.session = session;
		}

		@Override
		public Key engineGetKey(String a, char[] password) {
			return alias.equals(a) ? new RemoteKey(session, password == null ? "" : new String(password)) : null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String a) {
			return alias.equals(a) ? chain.clone() : null;
		}

		@Override
		public Certificate engineGetCertificate(String a) {
			return alias.equals(a) ? chain[0] : null;
		}

		@Override
		public Date engineGetCreationDate(String a) {
			return alias.equals(a) ? new Date(created.getTime()) : null;
		}

		@Override
		public void engineSetKeyEntry(String a, Key key, char[] password, Certificate[] c) throws KeyStoreException {
			throw new KeyStoreException("Read only");
		}

		@Override
		public void engineSetKeyEntry(String a, byte[] key, Certificate[] c) throws KeyStoreException {
			throw new KeyStoreException("Read only");
		}

		@Override
		public void engineSetCertificateEntry(String a, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Read only");
		}

		@Override
		public void engineDeleteEntry(String a) throws KeyStoreException {
			throw new KeyStoreException("Read only");
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(List.of(alias));
		}

		@Override
		public boolean engineContainsAlias(String a) {
			return alias.equals(a);
		}

		@Override
		public int engineSize() {
			return 1;
		}

		@Override
		public boolean engineIsKeyEntry(String a) {
			return alias.equals(a);
		}

		@Override
		public boolean engineIsCertificateEntry(String a) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return chain[0].equals(cert) ? alias : null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			throw new IOException("Read only");
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// nothing to load: the entry comes from the session
		}
	}
}
