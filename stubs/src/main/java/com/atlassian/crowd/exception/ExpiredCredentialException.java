// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class ExpiredCredentialException extends Exception {
	public ExpiredCredentialException(String message) {
		super(message);
	}
}
