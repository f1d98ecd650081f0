// Stands in for Crowd's TokenAuthenticationManager: password and password-less logins issue SSO tokens, which map back to their user.
package stubs.host;

import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.authentication.TokenAuthenticationManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.token.Token;
import com.atlassian.crowd.model.token.TokenLifetime;
import com.atlassian.crowd.model.user.User;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-in calls these methods by reflection, with exactly these parameter types.
 */
public class HostTokenManager implements TokenAuthenticationManager {

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final HostApplicationManager applications;

	public HostTokenManager(HostApplicationManager applications) {
		this.applications = applications;
	}

	/**
	 * A user whose attribute requiresPasswordChange is "true" gets ExpiredCredentialException, as on Crowd.
	 */
	public Token authenticateUser(Application application, UserAuthenticationContext context, TokenLifetime lifetime)
			throws InvalidAuthenticationException, ExpiredCredentialException, UserNotFoundException {
		HostDirectory.HostUser user = (HostDirectory.HostUser) applications.findUserByName(application, context.getName());
		if (context.getCredential() == null || !user.password.equals(context.getCredential().credential()))
			throw new InvalidAuthenticationException("Wrong password for " + context.getName());
		if ("true".equals(user.getValue("requiresPasswordChange")))
			throw new ExpiredCredentialException("Password of " + context.getName() + " has expired");
		return issue(user);
	}

	/**
	 * Allowed only when the application's "insecureAuthenticationEnabled" attribute is "true".
	 */
	public Token authenticateUserWithoutValidatingPassword(Application application, UserAuthenticationContext context)
			throws InvalidAuthenticationException, UserNotFoundException {
		if (!"true".equals(application.getValue("insecureAuthenticationEnabled")))
			throw new InvalidAuthenticationException("Application " + application.getName() + " may not create user tokens");
		return issue(applications.findUserByName(application, context.getName()));
	}

	public User findUserByToken(String key, String applicationName)
			throws InvalidAuthenticationException, UserNotFoundException, ApplicationNotFoundException {
		String name = key == null ? null : tokens.get(key);
		if (name == null)
			throw new InvalidAuthenticationException("Unknown token");
		return applications.findUserByName(applications.findByName(applicationName), name);
	}

	/**
	 * Tokens here never expire and authenticateUser ignores its lifetime argument, whereas Crowd
	 * gives each token a lifetime and stops accepting it once that has passed.
	 */
	private Token issue(User user) {
		String hash = new BigInteger(130, random).toString(32);
		tokens.put(hash, user.getName());
		return () -> hash;
	}
}
