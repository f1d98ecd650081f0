// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.api;

public record PasswordCredential(String credential) {
	/**
	 * This stub drops the encrypted flag, which Crowd's PasswordCredential keeps.
	 */
	public PasswordCredential(String credential, boolean encryptedCredential) {
		this(credential);
	}
}
