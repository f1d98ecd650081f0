// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.api;

public interface Directory {
	Long getId();

	String getName();

	DirectoryType getType();

	String getValue(String key);

	boolean isActive();
}
