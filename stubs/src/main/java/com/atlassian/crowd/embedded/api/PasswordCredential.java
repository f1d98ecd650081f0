// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.api;

public record PasswordCredential(String credential, boolean encryptedCredential) {
	public PasswordCredential(String credential) {
		this(credential, false);
	}
}
