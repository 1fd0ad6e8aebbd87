package com.syvivo.expense.creditcardsync;

import com.syvivo.expense.Settings;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored credit card data with AES-GCM. The key is the SHA-256 digest of the
 * install's device id, which stays the same for the life of the install. The cipher text is a
 * random 12-byte IV followed by the encrypted bytes and tag, returned as an ISO-8859-1 string, so
 * that every char is at most U+00FF (the caller Base64-encodes it as ISO-8859-1).
 */
public class EncryptorDecryptor {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final String PLAIN_ENCODING = "UTF-8";
	private static final String CIPHER_ENCODING = "ISO-8859-1";

	private static EncryptorDecryptor instance;

	private final SecretKeySpec key;

	private EncryptorDecryptor(Settings settings) throws EncryptorDecryptorInitException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(settings.getDeviceId().getBytes(PLAIN_ENCODING));
			key = new SecretKeySpec(digest, "AES");
			// fails here rather than at the first use when the platform lacks the cipher
			Cipher.getInstance(TRANSFORMATION);
		} catch (Exception e) {
			throw new EncryptorDecryptorInitException(e);
		}
	}

	/**
	 * The settings argument is used only when no instance exists.
	 */
	public static synchronized EncryptorDecryptor getInstance(Settings settings) throws EncryptorDecryptorInitException {
		if (instance == null) {
			instance = new EncryptorDecryptor(settings);
		}
		return instance;
	}

	/**
	 * Drops the instance and with it the key; the next getInstance derives the key again.
	 */
	public static synchronized void cleanupInstance() {
		instance = null;
	}

	public String encrypt(String plain) throws EncryptException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(PLAIN_ENCODING));
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return new String(out, CIPHER_ENCODING);
		} catch (Exception e) {
			throw new EncryptException(e);
		}
	}

	/**
	 * Fails for text that encrypt did not make with the same key, including altered text.
	 */
	public String decrypt(String encrypted) throws DecryptException {
		try {
			byte[] in = encrypted.getBytes(CIPHER_ENCODING);
			if (in.length < IV_LENGTH + TAG_BITS / 8) {
				throw new IllegalArgumentException("cipher text too short: " + in.length + " bytes");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), PLAIN_ENCODING);
		} catch (Exception e) {
			throw new DecryptException(e);
		}
	}

	public static class EncryptException extends Exception {
		public EncryptException(Throwable cause) {
			super(cause);
		}
	}

	public static class DecryptException extends Exception {
		public DecryptException(Throwable cause) {
			super(cause);
		}
	}
}
