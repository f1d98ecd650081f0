package com.belvolix.atlassian.common.crypto;

/**
 * HMAC over SHA-256; one SHA256 instance is shared, so each digest runs under its lock.
 */
public final class SHA256HMAC {
	/**
	 * The hash function. SHA256.
	 */
	private SHA256 sha256;

	/**
	 * Constructor for SHA256HMAC.
	 */
	public SHA256HMAC() {
		sha256 = new SHA256();
	}

	/**
	 * Method to calculate the digest of a given byte array utilizing a key.
	 * 
	 * @param text
	 *            Text from which to calculate the digest.
	 * @param key
	 *            Key to utilize for digest calculation.
	 * @return The digest.
	 */
	public byte[] getDigest(byte[] text, byte[] key) {
		final int blockLen = sha256.getBlockLen();
		byte[] k_ipad = new byte[blockLen];
		byte[] k_opad = new byte[blockLen];

		// The lock keeps init/update/digest sequences from different threads from interleaving on
		// the shared hash state.
		synchronized (sha256) {
			// Key must not be longer than the block length. Thus, hash the Key
			// with SHA-256.
			if (key.length > blockLen) {
				sha256.init();
				sha256.update(key);
				key = sha256.digest();
			}

			// Copy the key to k_ipad and k_opad
			System.arraycopy(key, 0, k_ipad, 0, key.length);
			System.arraycopy(key, 0, k_opad, 0, key.length);

			// XOR the k_ipad with the inner padding and the k_opad with the
			// outer padding.
			for (int i = 0; i < blockLen; i++) {
				k_ipad[i] ^= (byte) 0x36;
				k_opad[i] ^= (byte) 0x5C;
			}

			// Put k_ipad and text together. The result is the inner hash.
			sha256.init();
			sha256.update(k_ipad);
			sha256.update(text);
			byte[] digest = sha256.digest();

			// Put k_opad and the inner hash together. The result is the MAC
			// itself.
			sha256.init();
			sha256.update(k_opad);
			sha256.update(digest);
			return sha256.digest();
		}
	}

	public int getDigestLen() {
		return sha256.getDigestLen();
	}

}
