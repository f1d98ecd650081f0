// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException extends Exception {
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
