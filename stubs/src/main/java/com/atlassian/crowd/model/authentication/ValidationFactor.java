// Stands in for the Crowd host API.
package com.atlassian.crowd.model.authentication;

public record ValidationFactor(String name, String value) {
	public static final String REMOTE_ADDRESS = "remote_address";
}
