// Stands in for the Crowd host API.
package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;

public class UserAuthenticationContext {
	private PasswordCredential credential;
	private String name;

	/**
	 * Ignored here, like validation factors; Crowd's context stores both.
	 */
	public void setApplication(String application) {
	}

	public PasswordCredential getCredential() {
		return credential;
	}

	public void setCredential(PasswordCredential credential) {
		this.credential = credential;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValidationFactors(ValidationFactor[] validationFactors) {
	}
}
