// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class ApplicationNotFoundException extends Exception {
	public ApplicationNotFoundException(String message) {
		super(message);
	}
}
