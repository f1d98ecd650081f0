/*
 * Wraps a Crowd model group as an embedded-API group. convertGroupToEmbedded builds a name-only
 * instance and passes it, along with the original group, to DelegatingGroupWithAttributes.
 */
package com.belvolix.atlassian.common.data;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.impl.DelegatingGroupWithAttributes;

public class EmbeddedCrowdGroup implements Group {
	public static GroupWithAttributes convertGroupToEmbedded(
			com.atlassian.crowd.model.group.GroupWithAttributes group) {
		return new DelegatingGroupWithAttributes(new EmbeddedCrowdGroup(
				group.getName()), group);
	}

	private final String name;

	public EmbeddedCrowdGroup(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Compares the argument's name to this name, so names sort in reverse order; a null argument
	 * or null name gives -1.
	 */
	@Override
	public int compareTo(Group embeddedCrowdGroup) {
		if (embeddedCrowdGroup == null || embeddedCrowdGroup.getName() == null)
			return -1;
		return embeddedCrowdGroup.getName().compareTo(this.getName());
	}
}
