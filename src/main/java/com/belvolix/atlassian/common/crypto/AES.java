package com.belvolix.atlassian.common.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block cipher, one 16-byte block at a time, for the CBC streams of this package.
 */
public final class AES {
	/**
	 * Two Cipher instances because each is initialised for one direction. Cipher is not
	 * thread-safe, so one AES object must not be used from several threads at once.
	 */
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	/**
	 * @param key 16, 24 or 32 bytes
	 */
	public AES(byte[] key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			// ECB without padding transforms exactly one block; chaining and padding are left to
			// the CBC streams. Input other than 16 bytes ends in IllegalStateException.
			encryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
			decryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
		} catch (GeneralSecurityException e) {
			// A key of a wrong length is reported here.
			throw new IllegalArgumentException(e);
		}
	}

	public int getBlockSize() {
		return 16;
	}

	/**
	 * @return a new array each time, as the streams keep it as the next chaining value
	 */
	public byte[] blockEncrypt(byte[] block) {
		return doBlock(encryptCipher, block);
	}

	public byte[] blockDecrypt(byte[] block) {
		return doBlock(decryptCipher, block);
	}

	private static byte[] doBlock(Cipher cipher, byte[] block) {
		try {
			return cipher.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
