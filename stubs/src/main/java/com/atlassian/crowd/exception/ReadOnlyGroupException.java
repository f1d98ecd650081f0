// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class ReadOnlyGroupException extends Exception {
	public ReadOnlyGroupException(String message) {
		super(message);
	}
}
