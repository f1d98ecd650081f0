// Stands in for the Crowd host API.
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<V> {
	String getPropertyName();
}
