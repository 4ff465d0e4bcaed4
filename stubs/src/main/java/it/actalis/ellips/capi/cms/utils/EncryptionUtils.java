// Stand-in for the crypto library's envelope helpers (it.actalis.ellips.capi.cms.utils.EncryptionUtils):
// CMS EnvelopedData (.p7e, DER) with AES-256-CBC content encryption and one key-transport (RSA)
// recipient per certificate, written and opened with BouncyCastle. Both methods close the output.
package it.actalis.ellips.capi.cms.utils;

import it.actalis.ellips.capi.cms.encrypt.EncryptionAlgorithm;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class EncryptionUtils {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private EncryptionUtils() {
	}

	/** Writes in as an EnvelopedData readable by the private key of every recipient; closes out. */
	public static void encryptSafeEnvelop(InputHandler in, OutputHandler out, X509Certificate[] recipients,
			EncryptionAlgorithm alg) throws CapiException {
		if (in == null || out == null || recipients == null || recipients.length == 0 || alg == null) {
			throw new CapiException("Input, output, recipients and algorithm are required", 1001);
		}
		try {
			CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
			for (X509Certificate cert : recipients) {
				if (!"RSA".equals(cert.getPublicKey().getAlgorithm())) {
					throw new CapiException("Only RSA recipient keys are supported: " + cert.getSubjectX500Principal(), 1004);
				}
				gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
			}
			try (OutputStream sink = new HandlerStream(out);
					InputStream data = in.getInputAsNewStream();
					OutputStream enc = gen.open(sink,
							new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(BC).build())) {
				data.transferTo(enc);
			}
			out.close();
		} catch (CapiException e) {
			throw e;
		} catch (CertificateEncodingException | CMSException e) {
			throw wrap("Encryption failed: " + e.getMessage(), 51010, e);
		} catch (IOException e) {
			throw wrap("Encryption I/O error: " + e.getMessage(), 50025, e);
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Opens the EnvelopedData in with the first token key that is one of its recipients and writes
	 * the content to out; false when no key of the token is a recipient. Closes out.
	 */
	public static boolean decryptSafeEnvelop(InputHandler in, OutputHandler out, TokenSpi token) throws CapiException {
		if (in == null || out == null || token == null) {
			throw new CapiException("Input, output and token are required", 1001);
		}
		try {
			Map<X509Certificate, PrivateKey> keys = token.getKeys();
			try (InputStream data = new BufferedInputStream(in.getInputAsNewStream())) {
				CMSEnvelopedDataParser parser;
				try {
					parser = new CMSEnvelopedDataParser(data);
				} catch (CMSException | RuntimeException e) {
					throw wrap("Not an encrypted envelope", 51001, e);
				}
				for (RecipientInformation ri : parser.getRecipientInfos().getRecipients()) {
					for (Map.Entry<X509Certificate, PrivateKey> key : keys.entrySet()) {
						if (ri.getRID().match(new JcaX509CertificateHolder(key.getKey()))) {
							JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(key.getValue());
							recipient.setProvider(BC);
							try (InputStream plain = ri.getContentStream(recipient).getContentStream();
									OutputStream sink = new HandlerStream(out)) {
								plain.transferTo(sink);
							}
							out.close();
							return true;
						}
					}
				}
				out.close();
				return false;
			}
		} catch (CapiException e) {
			throw e;
		} catch (CMSException e) {
			throw wrap("Decryption failed: " + e.getMessage(), 3103, e);
		} catch (CertificateEncodingException e) {
			throw wrap("Unreadable token certificate: " + e.getMessage(), 30002, e);
		} catch (IOException e) {
			throw wrap("Decryption I/O error: " + e.getMessage(), 50025, e);
		} finally {
			closeQuietly(out);
		}
	}

	private static CapiException wrap(String message, int code, Exception cause) {
		CapiException ce = new CapiException(message, code);
		ce.initCause(cause);
		return ce;
	}

	private static void closeQuietly(OutputHandler out) {
		try {
			out.close();
		} catch (IOException e) {
			// only reached after a failure, which is the error reported
		}
	}

	/** An OutputStream over an OutputHandler; closing it leaves the handler open. */
	private static final class HandlerStream extends OutputStream {
		private final OutputHandler out;

		HandlerStream(OutputHandler out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(new byte[] { (byte) b });
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(Arrays.copyOfRange(b, off, off + len));
		}
	}
}
