// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class InvalidCredentialException extends Exception {
	public InvalidCredentialException(String message) {
		super(message);
	}
}
