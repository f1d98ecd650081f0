/*
 * Checks the project's own crypto classes against fixed digests and against the JDK's
 * AES/CBC/PKCS5Padding cipher. The first test compares HMAC and PBKDF2 outputs with known bytes.
 * The second encrypts several lengths through CBCEncryptOutputStream, compares the result with the
 * JDK ciphertext prefixed by the IV, then decrypts and compares with the plaintext.
 */
package com.belvolix.atlassian.common.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoTest {

	private static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	@Test
	public void hmacAndPbkdf2MatchKnownVectors() {
		// RFC 4231 test cases 2 and 6 (key longer than the block)
		SHA256HMAC hmac = new SHA256HMAC();
		// getDigest takes the message first and the key second.
		assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
				hmac.getDigest("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII), "Jefe".getBytes(StandardCharsets.US_ASCII)));
		// 131 bytes exceeds SHA-256's 64-byte block size.
		byte[] longKey = new byte[131];
		Arrays.fill(longKey, (byte) 0xaa);
		assertArrayEquals(hex("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54"),
				hmac.getDigest("Test Using Larger Than Block-Size Key - Hash Key First".getBytes(StandardCharsets.US_ASCII), longKey));
		// PBKDF2-HMAC-SHA256, 2048 iterations, 32 bytes
		assertArrayEquals(hex("70422347e52eb64cc65a0449b9c067a7c0a4c8e10f430f5d467afe5b2d5ea199"),
				PwdBasedKeyDerivFunc.pbkdf2("password".getBytes(StandardCharsets.US_ASCII), "salt".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void cbcStreamsWriteInitVectorThenPaddedCipherTextAndReadItBack() throws Exception {
		byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		byte[] initVector = hex("f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff");
		// The JDK cipher with the same key and IV supplies the reference ciphertext.
		Cipher reference = Cipher.getInstance("AES/CBC/PKCS5Padding");
		reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(initVector));
		// The lengths cover empty input, a partial block, exactly one block and more than two
		// blocks.
		for (int length : new int[] { 0, 5, 16, 33 }) {
			byte[] plain = new byte[length];
			Arrays.fill(plain, (byte) length);

			ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
			// The IV is cloned so the array used to build the expected bytes stays as given,
			// whatever the stream does with its own copy.
			CBCEncryptOutputStream encrypt = new CBCEncryptOutputStream(encrypted, new AES(key), initVector.clone());
			encrypt.write(plain);
			encrypt.close();
			// The expected output is the 16-byte IV plus padded text, and PKCS5 always pads:
			// length 0 gives 32 bytes, 5 gives 32, 16 gives 48 and 33 gives 64.
			byte[] expected = new byte[16 + (length / 16 + 1) * 16];
			System.arraycopy(initVector, 0, expected, 0, 16);
			// doFinal returns the JDK cipher to its initialised state, so each loop pass encrypts
			// with the same IV.
			byte[] cipherText = reference.doFinal(plain);
			System.arraycopy(cipherText, 0, expected, 16, cipherText.length);
			assertArrayEquals("length " + length, expected, encrypted.toByteArray());

			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			// a wrapping stream flushes before it closes
			OutputStream decrypt = new BufferedOutputStream(new CBCDecryptOutputStream(decrypted, new AES(key)));
			decrypt.write(encrypted.toByteArray());
			decrypt.close();
			assertArrayEquals("length " + length, plain, decrypted.toByteArray());
		}
	}
}
