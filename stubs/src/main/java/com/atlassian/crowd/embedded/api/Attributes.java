// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface Attributes {
	String getValue(String key);

	Set<String> getValues(String key);
}
