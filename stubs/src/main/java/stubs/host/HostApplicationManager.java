// Stands in for Crowd's ApplicationManager and ApplicationService: the applications, their passwords and attributes, and user lookup over the directories.
package stubs.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationImpl;
import com.atlassian.crowd.model.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every application sees every directory, in directory order.
 */
public class HostApplicationManager implements ApplicationManager, ApplicationService {

	private final Map<String, Application> applications = new ConcurrentHashMap<>();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final HostDirectoryManager directories;

	public HostApplicationManager(HostDirectoryManager directories) {
		this.directories = directories;
	}

	public ApplicationImpl add(String name, String password) {
		ApplicationImpl application = new ApplicationImpl(name);
		applications.put(name, application);
		passwords.put(name, password);
		return application;
	}

	@Override
	public Application findByName(String name) throws ApplicationNotFoundException {
		Application application = applications.get(name);
		if (application == null)
			throw new ApplicationNotFoundException(name);
		return application;
	}

	@Override
	public boolean authenticate(Application application, PasswordCredential credential) throws ApplicationNotFoundException {
		findByName(application.getName());
		return passwords.get(application.getName()).equals(credential.credential());
	}

	@Override
	public Application update(Application application) throws ApplicationNotFoundException {
		findByName(application.getName());
		applications.put(application.getName(), application);
		return application;
	}

	@Override
	public User findUserByName(Application application, String name) throws UserNotFoundException {
		// Crowd looks only in the active directories mapped to the application; here each
		// directory of the manager is tried, and each must be a HostDirectory or the cast throws.
		for (Directory directory : directories.findAllDirectories()) {
			HostDirectory.HostUser user = name == null ? null : ((HostDirectory) directory).users.get(name.toLowerCase());
			if (user != null)
				return user;
		}
		throw new UserNotFoundException(name);
	}
}
