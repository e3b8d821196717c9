/*
 * Turns a disk safe key into bytes that can be stored and later turned back with the password
 * alone. Everything else that decryption needs travels inside the output itself.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a disk safe's key under its password: AES-GCM with a key derived from the password by
 * PBKDF2 (HMAC-SHA256) over a random salt. The result is salt, then IV, then ciphertext. A wrong
 * password fails the GCM tag check, so decrypt throws.
 */
public class PasswordCrypto {
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * PBKDF2 rounds per derivation. Changing this or either length makes earlier output
	 * undecryptable, because none of them is stored in the output.
	 */
	private static final int ITERATIONS = 65536;
	private static final int KEY_BITS = 256;
	private static final int TAG_BITS = 128;

	private PasswordCrypto() {
	}

	public static byte[] encrypt(byte[] key, String password) {
		// A fresh salt and IV on each call make the output differ every time, even for the same
		// key and password.
		final SecureRandom random = new SecureRandom();
		final byte[] salt = new byte[SALT_LENGTH];
		final byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);
		try {
			final byte[] enc = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(key);
			// The output length is 16 + 12 + key length + 16 tag bytes, so a 32-byte key gives 76
			// bytes.
			final byte[] ret = new byte[SALT_LENGTH + IV_LENGTH + enc.length];
			System.arraycopy(salt, 0, ret, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, ret, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(enc, 0, ret, SALT_LENGTH + IV_LENGTH, enc.length);
			return ret;
		} catch (GeneralSecurityException e) {
			// Turned unchecked, so encrypt declares no exception.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decrypt(byte[] encrypted, String password) throws GeneralSecurityException {
		final byte[] salt = Arrays.copyOfRange(encrypted, 0, SALT_LENGTH);
		final byte[] iv = Arrays.copyOfRange(encrypted, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
		// Decrypts everything after the first 28 bytes. A wrong password or any altered byte fails
		// the tag check with a GeneralSecurityException.
		return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encrypted, SALT_LENGTH + IV_LENGTH,
				encrypted.length - SALT_LENGTH - IV_LENGTH);
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		final byte[] keyBytes = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS))
				.getEncoded();
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
