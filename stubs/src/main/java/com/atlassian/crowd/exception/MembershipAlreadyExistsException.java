// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class MembershipAlreadyExistsException extends Exception {
	public MembershipAlreadyExistsException(String message) {
		super(message);
	}
}
