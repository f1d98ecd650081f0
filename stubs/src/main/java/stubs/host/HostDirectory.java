// Stands in for a Crowd directory: its configuration and its in-memory users, groups, memberships and attributes.
package stubs.host;

import com.atlassian.crowd.embedded.api.Attributes;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Users and groups are keyed by lower-case name, so lookups ignore case and results come sorted by name.
 */
public class HostDirectory implements Directory {

	private static final AtomicLong entityIds = new AtomicLong();

	private final long id;
	private final String name;
	private final DirectoryType type;
	public final Map<String, String> attributes = new ConcurrentHashMap<>();
	final Map<String, HostUser> users = new ConcurrentSkipListMap<>();
	final Map<String, HostGroup> groups = new ConcurrentSkipListMap<>();

	public HostDirectory(long id, String name, DirectoryType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DirectoryType getType() {
		return type;
	}

	@Override
	public String getValue(String key) {
		return attributes.get(key);
	}

	/**
	 * Always true here, whereas a Crowd directory reports the active flag it was configured with.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * A name already present, in any case, replaces the earlier user silently; Crowd's directory
	 * manager throws UserAlreadyExistsException instead.
	 */
	public HostUser addUser(String name, String displayName, String email, String password) {
		HostUser user = new HostUser(name, displayName, email, password);
		users.put(name.toLowerCase(), user);
		return user;
	}

	public HostGroup addGroup(String name, String description) {
		HostGroup group = new HostGroup(name, description);
		groups.put(name.toLowerCase(), group);
		return group;
	}

	public HostUser user(String name) throws UserNotFoundException {
		HostUser user = name == null ? null : users.get(name.toLowerCase());
		if (user == null)
			throw new UserNotFoundException(name);
		return user;
	}

	public HostGroup group(String name) throws GroupNotFoundException {
		HostGroup group = name == null ? null : groups.get(name.toLowerCase());
		if (group == null)
			throw new GroupNotFoundException(name);
		return group;
	}

	/**
	 * Users or groups matching the restriction (null: all), as names when the type is String.
	 */
	<T> List<T> search(boolean searchUsers, SearchRestriction restriction, Class<T> type, int start, int max) {
		List<Entity> found = new ArrayList<>();
		// Any restriction other than null must be a PropertyRestriction or the cast throws
		// ClassCastException, whereas Crowd's searches also take boolean combinations of
		// restrictions.
		for (Entity entity : searchUsers ? users.values() : groups.values())
			if (restriction == null || entity.matches((PropertyRestriction<?>) restriction))
				found.add(entity);
		return page(found, type, start, max);
	}

	/**
	 * The members of a group, or the groups of a user; groups hold no groups here, so direct and nested are the same.
	 */
	<T> List<T> memberships(MembershipQuery<T> query) {
		String key = String.valueOf(query.getEntityNameToMatch()).toLowerCase();
		List<Entity> found = new ArrayList<>();
		if (query.isFindChildren() && query.getEntityToReturn() == EntityDescriptor.user() && groups.containsKey(key))
			for (String member : groups.get(key).members)
				found.add(users.get(member));
		else if (!query.isFindChildren() && query.getEntityToMatch() == EntityDescriptor.user())
			for (HostGroup group : groups.values())
				if (group.members.contains(key))
					found.add(group);
		return page(found, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> page(List<Entity> found, Class<T> type, int start, int max) {
		List<T> result = new ArrayList<>();
		for (Entity entity : found.subList(Math.min(start, found.size()), found.size()))
			if (max < 0 || result.size() < max)
				result.add((T) (type == String.class ? entity.getName() : entity));
		return result;
	}

	abstract class Entity implements Attributes {
		final Long entityId = entityIds.incrementAndGet();
		final String name;
		final Map<String, Set<String>> attributes = new ConcurrentHashMap<>();

		Entity(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public long getDirectoryId() {
			return id;
		}

		public Long getId() {
			return entityId;
		}

		@Override
		public String getValue(String key) {
			Set<String> values = attributes.get(key);
			return values == null || values.isEmpty() ? null : values.iterator().next();
		}

		@Override
		public Set<String> getValues(String key) {
			return attributes.get(key);
		}

		public void storeAttributes(Map<String, Set<String>> values) {
			values.forEach((key, set) -> attributes.put(key, new HashSet<>(set)));
		}

		/**
		 * Like Crowd's searches, this ignores case; an attribute matches when one of its values does.
		 */
		boolean matches(PropertyRestriction<?> restriction) {
			String property = restriction.getProperty().getPropertyName();
			String wanted = String.valueOf(restriction.getValue()).toLowerCase();
			// Only the property named "name" reads the entity's name; any other property name is
			// looked up among the attributes, so the email and display name fields of a HostUser
			// are never searched, where Crowd matches those user fields.
			Collection<String> values = property.equals("name") ? List.of(name) : attributes.getOrDefault(property, Set.of());
			for (String value : values.stream().map(String::toLowerCase).toList())
				switch (restriction.getMatchMode()) {
				case EXACTLY_MATCHES:
					if (value.equals(wanted))
						return true;
					break;
				case CONTAINS:
					if (value.contains(wanted))
						return true;
					break;
				case STARTS_WITH:
					if (value.startsWith(wanted))
						return true;
				}
			return false;
		}
	}

	public class HostUser extends Entity implements UserWithAttributes, InternalUser {
		private final String displayName;
		private final String email;
		String password;

		HostUser(String name, String displayName, String email, String password) {
			super(name);
			this.displayName = displayName;
			this.email = email;
			this.password = password;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public String getEmailAddress() {
			return email;
		}
	}

	public class HostGroup extends Entity implements GroupWithAttributes, InternalGroup {
		final String description;
		final Set<String> members = new ConcurrentSkipListSet<>();

		HostGroup(String name, String description) {
			super(name);
			this.description = description;
		}

		@Override
		public int compareTo(com.atlassian.crowd.embedded.api.Group other) {
			return name.compareToIgnoreCase(other.getName());
		}

		public boolean addMember(String username) {
			return members.add(username.toLowerCase());
		}
	}
}
