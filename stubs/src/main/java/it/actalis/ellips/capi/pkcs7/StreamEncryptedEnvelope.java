// Stand-in for the crypto library's envelope reader (it.actalis.ellips.capi.pkcs7.StreamEncryptedEnvelope):
// lists the recipients of a CMS EnvelopedData read from a stream (BouncyCastle), without decrypting it.
package it.actalis.ellips.capi.pkcs7;

import it.actalis.ellips.capi.core.CapiException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.util.encoders.Hex;

public class StreamEncryptedEnvelope {

	private final InputStream in;

	/** The stream stays the caller's to close. */
	public StreamEncryptedEnvelope(InputStream in) {
		this.in = in;
	}

	/**
	 * One entry per recipient: key = the recipient certificate's serial number in upper-case hex
	 * (or "ski:" and the key identifier in hex), value = that certificate's issuer (null if the
	 * recipient is given by key identifier only).
	 */
	public Map<String, X500Name> listRecipients() throws CapiException {
		Map<String, X500Name> result = new LinkedHashMap<>();
		try {
			CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(new BufferedInputStream(in));
			for (RecipientInformation ri : parser.getRecipientInfos().getRecipients()) {
				RecipientId rid = ri.getRID();
				if (rid instanceof KeyTransRecipientId && ((KeyTransRecipientId) rid).getSerialNumber() != null) {
					KeyTransRecipientId id = (KeyTransRecipientId) rid;
					result.put(id.getSerialNumber().toString(16).toUpperCase(), id.getIssuer());
				} else if (rid instanceof KeyTransRecipientId && ((KeyTransRecipientId) rid).getSubjectKeyIdentifier() != null) {
					result.put("ski:" + Hex.toHexString(((KeyTransRecipientId) rid).getSubjectKeyIdentifier()).toUpperCase(), null);
				}
			}
		} catch (CMSException | IOException | RuntimeException e) {
			CapiException ce = new CapiException("Not an encrypted envelope: " + e.getMessage(), 51001);
			ce.initCause(e);
			throw ce;
		}
		return result;
	}
}
