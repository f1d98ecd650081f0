// Stands in for the Crowd host API.
package com.atlassian.crowd.model.group;

public class GroupTemplate {
	private final String name;
	private String description;

	public GroupTemplate(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Ignored here; Crowd's template stores the directory ID.
	 */
	public void setDirectoryId(long directoryId) {
	}
}
