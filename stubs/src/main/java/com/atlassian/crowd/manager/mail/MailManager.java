// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.mail;

import javax.mail.internet.InternetAddress;

public interface MailManager {
	boolean isConfigured();

	void sendPlainTextEmail(InternetAddress to, String subject, String body) throws MailSendException;
}
