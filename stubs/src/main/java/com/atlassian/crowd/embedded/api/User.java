// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.api;

public interface User {
	long getDirectoryId();

	String getName();

	String getDisplayName();

	String getEmailAddress();
}
