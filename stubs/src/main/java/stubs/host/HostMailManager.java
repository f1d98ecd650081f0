// Stands in for Crowd's MailManager: mails go to an outbox in memory and are appended to a file a person can read.
package stubs.host;

import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.manager.mail.MailSendException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.InternetAddress;

public class HostMailManager implements MailManager {

	public record Mail(String to, String subject, String body) {
	}

	private final List<Mail> outbox = new CopyOnWriteArrayList<>();
	private final Path file;

	public HostMailManager(Path file) {
		this.file = file;
	}

	/**
	 * Always true in this stub, whereas Crowd reports whether a mail server has been set up.
	 */
	@Override
	public boolean isConfigured() {
		return true;
	}

	@Override
	public void sendPlainTextEmail(InternetAddress to, String subject, String body) throws MailSendException {
		outbox.add(new Mail(to.getAddress(), subject, body));
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.writeString(file, "To: " + to.getAddress() + "\nSubject: " + subject + "\n\n" + body + "\n--------\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new MailSendException(e.getMessage());
		}
	}

	public List<Mail> getOutbox() {
		return outbox;
	}

	public Path getFile() {
		return file;
	}
}
