// Stands in for the Crowd host API.
package com.atlassian.crowd.model.authentication;

public class CookieConfiguration {
	private final String name;

	public CookieConfiguration(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
