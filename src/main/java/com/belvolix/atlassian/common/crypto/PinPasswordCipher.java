package com.belvolix.atlassian.common.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;

/**
 * Encrypts the PIN account's password for the plug-in settings: AES-256 in CBC mode, the key
 * derived with PBKDF2 from the AES secret, the random init vector first.
 */
public final class PinPasswordCipher {
	// fixed salt of the key derivation
	private static final byte[] SALT = BelvoLixIDCommonConstants.PinAccountPasswordKey.getBytes(StandardCharsets.UTF_8);
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] encrypt(String password) throws BelvoLixExceptionKey {
		AES aes = new AES(key());
		// A fresh random block per call, so the same password never encrypts to the same bytes.
		// The output is this init vector followed by the cipher text.
		byte[] initVector = new byte[aes.getBlockSize()];
		RANDOM.nextBytes(initVector);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CBCEncryptOutputStream cbc = new CBCEncryptOutputStream(out, aes, initVector);
		try {
			cbc.write(password.getBytes(StandardCharsets.UTF_8));
			// The stream is closed before the bytes are read so that its final block is included.
			cbc.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * @throws IOException if the bytes are no whole blocks or the padding is wrong
	 */
	public static String decrypt(byte[] initVectorAndCipherText) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The init vector is read from the first block of the input, matching the layout encrypt
		// writes.
		CBCDecryptOutputStream cbc = new CBCDecryptOutputStream(out, new AES(key()));
		cbc.write(initVectorAndCipherText);
		cbc.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] key() {
		// Derived on every call; the result is always the same because secret and salt are fixed.
		return PwdBasedKeyDerivFunc.pbkdf2(BelvoLixIDCommonConstants.AESSecret.getBytes(StandardCharsets.UTF_8), SALT);
	}
}
