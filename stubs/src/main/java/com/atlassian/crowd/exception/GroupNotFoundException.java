// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception {
	public GroupNotFoundException(String message) {
		super(message);
	}
}
