// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
	INTERNAL, CONNECTOR, CROWD
}
