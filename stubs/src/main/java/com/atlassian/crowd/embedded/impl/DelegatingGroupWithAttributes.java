// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.impl;

import java.util.Set;
import com.atlassian.crowd.embedded.api.Attributes;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;

public class DelegatingGroupWithAttributes implements GroupWithAttributes {
	private final Group group;
	private final Attributes attributes;

	public DelegatingGroupWithAttributes(Group group, Attributes attributes) {
		this.group = group;
		this.attributes = attributes;
	}

	@Override
	public String getName() {
		return group.getName();
	}

	@Override
	public String getValue(String key) {
		return attributes.getValue(key);
	}

	@Override
	public Set<String> getValues(String key) {
		return attributes.getValues(key);
	}

	@Override
	public int compareTo(Group other) {
		return group.compareTo(other);
	}
}
