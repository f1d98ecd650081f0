// Stands in for the Crowd host API.
package com.atlassian.crowd.search.query.entity.restriction;

public class PropertyUtils {
	public static Property<String> ofTypeString(String name) {
		return () -> name;
	}
}
