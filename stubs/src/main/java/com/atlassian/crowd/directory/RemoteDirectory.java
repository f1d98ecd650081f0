// Stands in for the Crowd host API.
package com.atlassian.crowd.directory;

public interface RemoteDirectory {
	RemoteDirectory getAuthoritativeDirectory();
}
