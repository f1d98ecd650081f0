// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class InvalidGroupException extends Exception {
	public InvalidGroupException(String message) {
		super(message);
	}
}
