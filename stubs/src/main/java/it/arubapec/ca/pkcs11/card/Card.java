// Stand-in for the smartcard library's card (it.arubapec.ca.pkcs11.card.Card). There is no reader
// on this machine: each *.p12 file in the folder named by the system property "stubs.cards" is one
// inserted card, and the card's PIN is the file's password. Its certificates can be read without
// the PIN (the stand-in PKI writes them unencrypted); its keys open only with the PIN.
package it.arubapec.ca.pkcs11.card;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Card {

	/** Error code of a wrong PIN (the program's "PIN wrong" message; it stops a signing batch). */
	private static final int PIN_WRONG = 2001;
	/** Error code of an unreadable card (token not found). */
	private static final int TOKEN_NOT_FOUND = 10000;

	private final File file;

	private Card(File file) {
		this.file = file;
	}

	/** The cards inserted now, by file name; empty when the property is unset or the folder missing. */
	public static List<Card> getCards() {
		String folder = System.getProperty("stubs.cards");
		File[] files = folder == null || folder.isEmpty() ? null
				: new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".p12") && new File(dir, name).isFile());
		if (files == null) {
			return Collections.emptyList();
		}
		Arrays.sort(files);
		List<Card> cards = new ArrayList<>();
		for (File f : files) {
			cards.add(new Card(f));
		}
		return cards;
	}

	/** The card's label: the file name without ".p12". */
	public String getName() {
		String n = file.getName();
		return n.substring(0, n.length() - 4);
	}

	/**
	 * The card's key store, read without the PIN: certificates and chains are there, and
	 * getKey(alias, pin) opens a key only with the right PIN (UnrecoverableKeyException otherwise).
	 */
	public KeyStore getKeyStore() throws CapiException {
		try (InputStream in = new FileInputStream(file)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, null);
			return ks;
		} catch (IOException | GeneralSecurityException e) {
			throw new CapiException("Cannot read card " + getName() + ": " + e.getMessage(), TOKEN_NOT_FOUND);
		}
	}

	/** The certificates of the card's keys, alias by alias. */
	public Map<String, X509Certificate> getCertificates() throws CapiException {
		KeyStore ks = getKeyStore();
		Map<String, X509Certificate> certs = new LinkedHashMap<>();
		try {
			for (String alias : Collections.list(ks.aliases())) {
				Certificate c = ks.getCertificate(alias);
				if (ks.isKeyEntry(alias) && c instanceof X509Certificate) {
					certs.put(alias, (X509Certificate) c);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CapiException("Cannot read card " + getName() + ": " + e.getMessage(), TOKEN_NOT_FOUND);
		}
		return certs;
	}

	/**
	 * Logs in with the PIN: nothing on success, the card's PIN error (code 2001, message ending in
	 * PIN_INCORRECT) on a wrong one.
	 */
	public void checkPin(String pin) throws CapiException {
		openKeys(pin);
	}

	/** The card as a token for opening encrypted envelopes; the PIN is checked when the keys are used. */
	public TokenSpi getToken(String pin) {
		return () -> openKeys(pin);
	}

	private Map<X509Certificate, PrivateKey> openKeys(String pin) throws CapiException {
		KeyStore ks = getKeyStore();
		Map<X509Certificate, PrivateKey> keys = new LinkedHashMap<>();
		char[] pw = pin == null ? new char[0] : pin.toCharArray();
		try {
			for (String alias : Collections.list(ks.aliases())) {
				if (!ks.isKeyEntry(alias)) {
					continue;
				}
				Key key = ks.getKey(alias, pw);
				if (key instanceof PrivateKey && ks.getCertificate(alias) instanceof X509Certificate) {
					keys.put((X509Certificate) ks.getCertificate(alias), (PrivateKey) key);
				}
			}
		} catch (UnrecoverableKeyException e) {
			throw new CapiException("Card " + getName() + ": CKR_PIN_INCORRECT", PIN_WRONG);
		} catch (GeneralSecurityException e) {
			throw new CapiException("Cannot read card " + getName() + ": " + e.getMessage(), TOKEN_NOT_FOUND);
		}
		return keys;
	}

	@Override
	public String toString() {
		return getName();
	}
}
