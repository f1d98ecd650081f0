// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {
	public UserNotFoundException(String message) {
		super(message);
	}
}
