// Stands in for Crowd's ForgottenLoginManager: password reset tokens and the username reminder mail.
package stubs.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidEmailAddressException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.login.ForgottenLoginManager;
import com.atlassian.crowd.manager.mail.MailSendException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.token.ExpirableUserToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class HostForgottenLoginManager implements ForgottenLoginManager {

	private record ResetToken(long directoryId, String username, long expires) {
	}

	private final Map<String, ResetToken> tokens = new ConcurrentHashMap<>();
	private final HostDirectoryManager directories;
	private final HostMailManager mail;

	public HostForgottenLoginManager(HostDirectoryManager directories, HostMailManager mail) {
		this.directories = directories;
		this.mail = mail;
	}

	@Override
	public ExpirableUserToken createAndStoreResetToken(long directoryId, String username, String email, int durationInSeconds) {
		// The email argument is not kept with the token in this stub, while Crowd's reset token
		// carries the address it was made for.
		String token = UUID.randomUUID().toString();
		tokens.put(token, new ResetToken(directoryId, username.toLowerCase(), System.currentTimeMillis() + durationInSeconds * 1000L));
		return () -> token;
	}

	@Override
	public boolean isValidResetToken(long directoryId, String username, String token) {
		ResetToken reset = token == null ? null : tokens.get(token);
		return reset != null && username != null && reset.directoryId() == directoryId && reset.username().equals(username.toLowerCase())
				&& reset.expires() > System.currentTimeMillis();
	}

	/**
	 * Sets the password once per token; a used or wrong token is refused unchecked, an empty password breaks the password rules.
	 */
	@Override
	public void resetUserCredential(long directoryId, String username, PasswordCredential credential, String token)
			throws DirectoryNotFoundException, UserNotFoundException, InvalidCredentialException {
		if (!isValidResetToken(directoryId, username, token))
			throw new IllegalArgumentException("Invalid reset token for " + username);
		if (credential.credential().isEmpty())
			throw new InvalidCredentialException("The password does not meet the password rules");
		directories.findDirectoryById(directoryId).user(username).password = credential.credential();
		tokens.remove(token);
	}

	/**
	 * Mails the names of all users with this address; fails when the address is malformed or nobody has it.
	 */
	@Override
	public void sendUsernames(Application application, String email) throws InvalidEmailAddressException {
		List<String> names = new ArrayList<>();
		for (Directory directory : directories.findAllDirectories())
			for (HostDirectory.HostUser user : ((HostDirectory) directory).users.values())
				if (email.equalsIgnoreCase(user.getEmailAddress()))
					names.add(user.getName());
		if (names.isEmpty())
			throw new InvalidEmailAddressException("No user has the address " + email);
		try {
			mail.sendPlainTextEmail(new InternetAddress(email, true), "Your usernames", "Usernames for " + email + ": " + String.join(", ", names));
		} catch (AddressException | MailSendException e) {
			throw new InvalidEmailAddressException(e.getMessage());
		}
	}
}
