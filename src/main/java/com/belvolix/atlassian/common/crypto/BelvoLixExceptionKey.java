/*
 * Checked exception with a message, thrown when an init vector length does not match the cipher
 * block size.
 */
package com.belvolix.atlassian.common.crypto;

public class BelvoLixExceptionKey extends Exception {
	private static final long serialVersionUID = -7683823872809466761L;

	public BelvoLixExceptionKey(String value) {
		super(value);
	}
}
