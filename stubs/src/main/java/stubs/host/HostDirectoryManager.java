// Stands in for Crowd's DirectoryManager over the in-memory directories.
package stubs.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.event.user.UserAttributeStoredEvent;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.crowd.util.BoundedCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class HostDirectoryManager implements DirectoryManager {

	private final Map<Long, HostDirectory> directories = new ConcurrentSkipListMap<>();
	private final HostEventPublisher events;

	public HostDirectoryManager(HostEventPublisher events) {
		this.events = events;
	}

	public void addDirectory(HostDirectory directory) {
		directories.put(directory.getId(), directory);
	}

	public void removeDirectory(long directoryId) {
		directories.remove(directoryId);
	}

	@Override
	public HostDirectory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
		HostDirectory directory = directories.get(directoryId);
		if (directory == null)
			throw new DirectoryNotFoundException(String.valueOf(directoryId));
		return directory;
	}

	@Override
	public List<Directory> findAllDirectories() {
		return new ArrayList<>(directories.values());
	}

	@Override
	public Group addGroup(long directoryId, GroupTemplate group) throws DirectoryNotFoundException, InvalidGroupException {
		HostDirectory directory = findDirectoryById(directoryId);
		if (directory.groups.containsKey(group.getName().toLowerCase()))
			throw new InvalidGroupException("Group exists: " + group.getName());
		return directory.addGroup(group.getName(), group.getDescription());
	}

	@Override
	public void addUserToGroup(long directoryId, String username, String groupName)
			throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException, MembershipAlreadyExistsException {
		HostDirectory directory = findDirectoryById(directoryId);
		directory.user(username);
		if (!directory.group(groupName).addMember(username))
			throw new MembershipAlreadyExistsException(username + " in " + groupName);
	}

	@Override
	public BoundedCount countDirectMembersOfGroup(long directoryId, String groupName, int querySizeHint) throws DirectoryNotFoundException {
		HostDirectory.HostGroup group = findDirectoryById(directoryId).groups.get(groupName.toLowerCase());
		return new BoundedCount(group == null ? 0 : Math.min(group.members.size(), querySizeHint));
	}

	@Override
	public Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
		return findDirectoryById(directoryId).group(groupName);
	}

	@Override
	public GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
			throws DirectoryNotFoundException, GroupNotFoundException {
		return findDirectoryById(directoryId).group(groupName);
	}

	@Override
	public User findUserByName(long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException {
		return findDirectoryById(directoryId).user(username);
	}

	@Override
	public UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
			throws DirectoryNotFoundException, UserNotFoundException {
		return findDirectoryById(directoryId).user(username);
	}

	@Override
	public void removeGroup(long directoryId, String groupName) throws GroupNotFoundException, DirectoryNotFoundException {
		HostDirectory directory = findDirectoryById(directoryId);
		directory.groups.remove(directory.group(groupName).getName().toLowerCase());
	}

	@Override
	public void removeGroupAttributes(long directoryId, String groupName, String attributeName)
			throws DirectoryNotFoundException, GroupNotFoundException {
		findDirectoryById(directoryId).group(groupName).attributes.remove(attributeName);
	}

	@Override
	public void removeUserAttributes(long directoryId, String username, String attributeName)
			throws DirectoryNotFoundException, UserNotFoundException {
		findDirectoryById(directoryId).user(username).attributes.remove(attributeName);
	}

	@Override
	public <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException {
		return findDirectoryById(directoryId).memberships(query);
	}

	@Override
	public <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException {
		// Nested search gives the same list as the direct search here, whereas Crowd's nested
		// search also takes in memberships reached through nested groups.
		return findDirectoryById(directoryId).memberships(query);
	}

	@Override
	public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
		return search(directoryId, query);
	}

	@Override
	public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
		return search(directoryId, query);
	}

	private <T> List<T> search(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
		return findDirectoryById(directoryId).search(query.getEntityDescriptor() == EntityDescriptor.user(), query.getSearchRestriction(),
				query.getReturnType(), query.getStartIndex(), query.getMaxResults());
	}

	@Override
	public void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
			throws DirectoryNotFoundException, GroupNotFoundException {
		findDirectoryById(directoryId).group(groupName).storeAttributes(attributes);
	}

	/**
	 * Publishes UserAttributeStoredEvent, as Crowd does.
	 */
	@Override
	public void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
			throws DirectoryNotFoundException, UserNotFoundException {
		HostDirectory directory = findDirectoryById(directoryId);
		HostDirectory.HostUser user = directory.user(username);
		user.storeAttributes(attributes);
		events.publish(new UserAttributeStoredEvent(user, directory, attributes));
	}
}
