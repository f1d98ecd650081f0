/*
 * Wraps a reusable SHA-256 MessageDigest and reports the 64-byte block length and 32-byte digest
 * length that an HMAC needs. Both init and digest leave the digest reset for the next message.
 */
package com.belvolix.atlassian.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 for SHA256HMAC.
 */
public final class SHA256 {
	private final MessageDigest messageDigest;

	public SHA256() {
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void init() {
		messageDigest.reset();
	}

	public void update(byte[] data) {
		messageDigest.update(data);
	}

	/**
	 * @return the 32-byte hash; the state is reset afterwards
	 */
	public byte[] digest() {
		return messageDigest.digest();
	}

	public int getBlockLen() {
		return 64;
	}

	public int getDigestLen() {
		return 32;
	}
}
