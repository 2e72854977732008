package net.rws.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Reversible encryption of short texts (reset-password link parameters) into URL-safe text. The
 * key comes from the setting crypto.key, so links made before a restart still decode after it.
 */
public class CryptoUtility {

	private static final Logger log = Logger.getLogger(CryptoUtility.class);
	private static final int IV_LENGTH = 16;

	private static SecretKeySpec getKey() throws GeneralSecurityException {
		String key = System.getProperty("crypto.key", "local-crypto-key");
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		byte[] aesKey = new byte[16];
		System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
		return new SecretKeySpec(aesKey, "AES");
	}

	/**
	 * The text encrypted (AES) as URL-safe Base64 without padding. The same text always gives the same
	 * encoding (ForgotPassword stores one and mails another): the IV is a keyed hash of the text.
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(getKey().getEncoded(), "HmacSHA256"));
			byte[] iv = Arrays.copyOf(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), IV_LENGTH);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] message = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, message, 0, iv.length);
			System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(message);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text encode gave; "" when the text is not something encode made. */
	public static String decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			byte[] message = Base64.getUrlDecoder().decode(encoded.trim());
			if (message.length <= IV_LENGTH) {
				return "";
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(message, 0, IV_LENGTH));
			return new String(cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			log.warn("Cannot decode " + encoded + ": " + e);
			return "";
		}
	}
}
