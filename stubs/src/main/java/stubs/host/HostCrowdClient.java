// Stands in for Crowd's REST client of a remote Crowd server: the remote server is an in-memory directory served under its URL.
package stubs.host;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.service.client.CrowdClient;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostCrowdClient implements CrowdClient {

	private static final Map<String, HostDirectory> servers = new ConcurrentHashMap<>();

	private final String url;

	private HostCrowdClient(String url) {
		this.url = url;
	}

	/**
	 * Makes the directory reachable as the remote Crowd server at this URL.
	 */
	public static void serve(String url, HostDirectory directory) {
		servers.put(url, directory);
	}

	/**
	 * Like the REST client, this connects at the first call: an unknown URL fails then.
	 */
	public static CrowdClient connect(String url) {
		// Takes no application name or password, so no call here checks credentials or permissions
		// and none throws InvalidAuthenticationException or ApplicationPermissionException, which
		// the REST client raises when the server rejects its application login.
		return new HostCrowdClient(url);
	}

	private HostDirectory server() throws OperationFailedException {
		HostDirectory directory = servers.get(url);
		if (directory == null)
			throw new OperationFailedException("No Crowd server at " + url);
		return directory;
	}

	@Override
	public GroupWithAttributes getGroupWithAttributes(String name) throws GroupNotFoundException, OperationFailedException {
		return server().group(name);
	}

	@Override
	public UserWithAttributes getUserWithAttributes(String name) throws UserNotFoundException, OperationFailedException {
		return server().user(name);
	}

	@Override
	public List<String> searchGroupNames(SearchRestriction restriction, int startIndex, int maxResults) throws OperationFailedException {
		return server().search(false, restriction, String.class, startIndex, maxResults);
	}

	@Override
	public List<User> searchUsers(SearchRestriction restriction, int startIndex, int maxResults) throws OperationFailedException {
		return server().search(true, restriction, User.class, startIndex, maxResults);
	}

	@Override
	public void storeGroupAttributes(String groupName, Map<String, Set<String>> attributes)
			throws GroupNotFoundException, OperationFailedException {
		server().group(groupName).storeAttributes(attributes);
	}

	@Override
	public void storeUserAttributes(String username, Map<String, Set<String>> attributes)
			throws UserNotFoundException, OperationFailedException {
		server().user(username).storeAttributes(attributes);
	}
}
