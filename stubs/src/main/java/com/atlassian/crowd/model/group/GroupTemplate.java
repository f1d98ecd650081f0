// Stands in for the Crowd host API.
package com.atlassian.crowd.model.group;

public class GroupTemplate {
	private final String name;
	private String description;
	private long directoryId;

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

	public long getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(long directoryId) {
		this.directoryId = directoryId;
	}
}
