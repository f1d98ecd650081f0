// Stands in for the Crowd host API.
package com.atlassian.crowd.event.user;

import java.util.Map;
import java.util.Set;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.model.user.User;

public class UserAttributeStoredEvent {
	private final User user;
	private final Directory directory;
	private final Map<String, Set<String>> attributes;

	public UserAttributeStoredEvent(User user, Directory directory, Map<String, Set<String>> attributes) {
		this.user = user;
		this.directory = directory;
		this.attributes = attributes;
	}

	public User getUser() {
		return user;
	}

	public long getDirectoryId() {
		return directory.getId();
	}

	public DirectoryType getDirectoryType() {
		return directory.getType();
	}

	public Set<String> getAttributeValues(String key) {
		return attributes.get(key);
	}
}
