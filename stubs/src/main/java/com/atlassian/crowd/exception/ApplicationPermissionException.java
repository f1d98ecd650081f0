// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends PermissionException {
	public ApplicationPermissionException(String message) {
		super(message);
	}
}
