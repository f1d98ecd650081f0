// Stands in for the SAL API of the Crowd host.
package com.atlassian.sal.api.user;

public final class UserKey {
	private final String stringValue;

	public UserKey(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}
}
