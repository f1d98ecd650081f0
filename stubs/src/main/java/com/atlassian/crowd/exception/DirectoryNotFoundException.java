// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
	public DirectoryNotFoundException(String message) {
		super(message);
	}
}
