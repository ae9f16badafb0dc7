/*
 * Holds no state between calls: each call derives the key again from the setting and builds a new
 * Cipher. Any text made by encrypt can be read by decrypt while CRENDENTIAL_ENCRYPKEY stays the
 * same. Bad input to decrypt ends in IllegalArgumentException, and a failed encrypt ends in
 * IllegalStateException.
 */
package com.brisaria.whirlpoolmt.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts credentials kept on the device (the blob store's account, key, container and URL) with
 * AES, keyed by the CRENDENTIAL_ENCRYPKEY setting. The text is Base64 of a random IV followed by
 * the cipher text, so decrypt(encrypt(x)) gives x back.
 */
public class CrenDentialEncryption {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * SHA-256 gives 32 bytes and only the first 16 are kept, so the key is AES-128. Changing the
	 * setting makes every stored value unreadable.
	 */
	private SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(Constants.CRENDENTIAL_ENCRYPKEY.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public String encrypt(String plainText) {
		try {
			// A fresh random IV on each call makes two encryptions of the same text differ;
			// decrypt takes the IV back from the first 16 bytes.
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// For "abc" (3 bytes), PKCS5 padding gives 16 cipher bytes, so out is 32 bytes and the
			// Base64 text is 44 characters.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public String decrypt(String encryptedText) {
		try {
			byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
			// This also rejects empty input, and input that holds an IV with no cipher text after
			// it.
			if (in.length <= IV_LENGTH) {
				throw new IllegalArgumentException("Not an encrypted value");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// A wrong key or altered bytes usually fail on the padding here, and that failure
			// becomes the same exception type as a bad length.
			throw new IllegalArgumentException("Not an encrypted value", e);
		}
	}
}
