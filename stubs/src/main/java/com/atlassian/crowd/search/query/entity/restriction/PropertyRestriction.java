// Stands in for the Crowd host API.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public interface PropertyRestriction<T> extends SearchRestriction {
	enum MatchMode {
		EXACTLY_MATCHES, CONTAINS, STARTS_WITH
	}

	Property<T> getProperty();

	MatchMode getMatchMode();

	T getValue();
}
