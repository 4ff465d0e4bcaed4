// Stand-in for the secret store library (secretstoreutils.SecretStore) that keeps saved passwords
// (the LDAP end points') unreadable on disk: password-based AES with the JDK, no OS keychain.
package secretstoreutils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The text is encrypted with AES-256-GCM under a key derived (PBKDF2-HMAC-SHA256) from the user
 * name and the key string, with a random salt and nonce. The result is Base64 of salt, nonce and
 * cipher text. Null stays null and an empty text stays empty, so blank passwords read back blank.
 */
public final class SecretStore {

	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;
	private static final int ITERATIONS = 65536;
	private static final SecureRandom RANDOM = new SecureRandom();

	private SecretStore() {
	}

	public static String CryptByPassword(String user, String key, String plain) throws IOException {
		if (plain == null || plain.isEmpty()) {
			return plain;
		}
		try {
			byte[] salt = new byte[SALT_LEN];
			byte[] iv = new byte[IV_LEN];
			RANDOM.nextBytes(salt);
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(user, key, salt), new GCMParameterSpec(128, iv));
			byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LEN + IV_LEN + ct.length)
					.put(salt).put(iv).put(ct).array());
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot encrypt the secret", e);
		}
	}

	public static String DecryptByPassword(String user, String key, String cipherText) throws IOException {
		if (cipherText == null || cipherText.isEmpty()) {
			return cipherText;
		}
		try {
			byte[] all = Base64.getDecoder().decode(cipherText);
			if (all.length <= SALT_LEN + IV_LEN) {
				throw new IOException("Secret too short");
			}
			ByteBuffer in = ByteBuffer.wrap(all);
			byte[] salt = new byte[SALT_LEN];
			byte[] iv = new byte[IV_LEN];
			byte[] ct = new byte[all.length - SALT_LEN - IV_LEN];
			in.get(salt).get(iv).get(ct);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(user, key, salt), new GCMParameterSpec(128, iv));
			return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A wrong user or key, or an altered text, fails the GCM check.
			throw new IOException("Cannot decrypt the secret", e);
		}
	}

	private static SecretKeySpec deriveKey(String user, String key, byte[] salt) throws GeneralSecurityException {
		char[] password = (String.valueOf(user) + '\u0000' + String.valueOf(key)).toCharArray();
		PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
		try {
			byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(raw, "AES");
		} finally {
			spec.clearPassword();
		}
	}
}
