// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class InvalidEmailAddressException extends Exception {
	public InvalidEmailAddressException(String message) {
		super(message);
	}
}
