// Stands in for the Crowd host API.
package com.atlassian.crowd.exception.runtime;

public class UserNotFoundException extends RuntimeException {
	public UserNotFoundException(String message) {
		super(message);
	}
}
