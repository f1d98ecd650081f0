// Stands in for the Crowd host API.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

public interface EntityQuery<T> {
	int ALL_RESULTS = -1;

	Class<T> getReturnType();

	EntityDescriptor getEntityDescriptor();

	/** null: no restriction. */
	SearchRestriction getSearchRestriction();

	int getStartIndex();

	int getMaxResults();
}
