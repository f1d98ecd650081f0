// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.mail;

public class MailSendException extends Exception {
	public MailSendException(String message) {
		super(message);
	}
}
