// Stands in for SAL's UserManager: the logged-in user of the current request, and admin by membership of the admin group.
package stubs.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

public class HostUserManager implements UserManager {

	private final ThreadLocal<String> remoteUser = new ThreadLocal<>();
	private final HostDirectoryManager directories;
	private final String adminGroup;

	public HostUserManager(HostDirectoryManager directories, String adminGroup) {
		this.directories = directories;
		this.adminGroup = adminGroup.toLowerCase();
	}

	/**
	 * Set by the host for the request on this thread; null: anonymous.
	 */
	public void setRemoteUser(String username) {
		remoteUser.set(username);
	}

	@Override
	public UserProfile getRemoteUser() {
		String username = remoteUser.get();
		return username == null ? null : () -> new UserKey(username);
	}

	@Override
	public boolean isAdmin(String username) {
		for (Directory directory : directories.findAllDirectories()) {
			HostDirectory.HostGroup group = ((HostDirectory) directory).groups.get(adminGroup);
			if (username != null && group != null && group.members.contains(username.toLowerCase()))
				return true;
		}
		return false;
	}
}
