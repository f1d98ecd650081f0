// Stands in for the Crowd host API.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

public interface MembershipQuery<T> {
	Class<T> getReturnType();

	EntityDescriptor getEntityToReturn();

	EntityDescriptor getEntityToMatch();

	/** true: the members of the named entity; false: the groups the named entity belongs to. */
	boolean isFindChildren();

	String getEntityNameToMatch();

	int getStartIndex();

	int getMaxResults();
}
