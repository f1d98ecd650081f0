package com.belvolix.atlassian.common.crypto;

/**
 * Provides a standard implementation of PBKDF2.
 */
public final class PwdBasedKeyDerivFunc {
	/**
	 * Standard PBKDF2 computation. Takes password and salt and outputs a 
	 * pseudo random number with 32 Byte length.
	 * 
	 * @param pwd password
	 * @param salt salt
	 * @return pseudo random number as array
	 */
	public static byte[] pbkdf2(
			byte[] pwd, 
			byte[] salt) {
		// PBKDF2 with HMAC-SHA256, 2048 iterations and a fixed 32-byte output.
		SHA256HMAC hmac = new SHA256HMAC();
		int hLen = hmac.getDigestLen();
		int dkLen = 32;
		
		byte[] output = new byte[dkLen];
		int missingOctets = dkLen;
		int outputOffset = 0;
		int blockIndex = 1;
		int iterationCount = 2048;
		// With a 32-byte HMAC output and dkLen 32, one pass with block index 1 fills the whole
		// result.
		while(missingOctets > 0) {
			byte[] block = funcFForPbkdf2(hmac, pwd, salt, iterationCount, blockIndex);
			
			int octetsToCopyLen = Math.min(missingOctets, hLen); 
			System.arraycopy(block, 0, output, outputOffset, octetsToCopyLen);
			missingOctets -= octetsToCopyLen;
			outputOffset += octetsToCopyLen;
			blockIndex += 1;
		}
		return output;
	}
	
	// Function F of PBKDF2: XOR of all iterated HMAC values for one block index
	private static byte[] funcFForPbkdf2(
			SHA256HMAC hmac, 
			byte[] pwd, 
			byte[] salt, 
			int iterationCount, 
			int blockIndex) {
		byte[] f = null;
		byte[] blockIndexAsArray = integerToByteArray(blockIndex);
		byte[] u;
		{
			// The first HMAC input is salt followed by the block index as 4 bytes big-endian.
			u = new byte[salt.length + 4];
			System.arraycopy(salt, 0, u, 0, salt.length);
			System.arraycopy(blockIndexAsArray, 0, u, salt.length, 4);
		}
		for(int iteration = 0; iteration < iterationCount; iteration++ ) {
			// The password is the HMAC key; each round hashes the previous round's output.
			u = hmac.getDigest(u, pwd);
			// The first round's output starts the accumulator; the rest are XORed into it.
			f = (f == null) ? u : xor(f, 0, u, 0, f.length);
		}
		return f;
	}
	
	/**
	 * Big-endian encoding, e.g. 1 becomes 00 00 00 01.
	 */
	private static byte[] integerToByteArray(int i) {
		byte[] ret = new byte[4];
		ret[0] = (byte) ((i >> 24) & 255);
		ret[1] = (byte) ((i >> 16) & 255);
		ret[2] = (byte) ((i >> 8) & 255);
		ret[3] = (byte) ((i     ) & 255);
		return ret;
	}
	
	private static byte[] xor(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
		if (a.length < aOffset + len) {
			throw new ArrayIndexOutOfBoundsException("Byte array a for XOR too short.");
		}
		if (b.length < bOffset + len) {
			throw new ArrayIndexOutOfBoundsException("Byte array b for XOR too short.");
		}
		byte[] output = new byte[len];
		for(int i = 0; i < len; i++) {
			output[i] = (byte) (a[aOffset + i] ^ b[bOffset + i]);
		}
		return output;
	}
}
