// Stands in for the Crowd host API.
package com.atlassian.crowd.model.application;

public interface Application {
	String getName();

	String getValue(String key);
}
