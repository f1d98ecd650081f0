// Stands in for the Crowd host API.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public class QueryBuilder {
	public static <T> EntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction,
			int startIndex, int maxResults) {
		return queryFor(returnType, entity).with(restriction).startingAt(startIndex).returningAtMost(maxResults);
	}

	public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
		return new PartialEntityQuery<>(returnType, entity);
	}

	/**
	 * Each step sets a field on this one object and returns it, so a shared partial query changes
	 * for every holder; Crowd's builder returns a new query per step.
	 */
	public static class PartialEntityQuery<T> implements EntityQuery<T> {
		private final Class<T> returnType;
		private final EntityDescriptor entity;
		private SearchRestriction restriction;
		private int startIndex;
		private int maxResults = ALL_RESULTS;

		PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
			this.returnType = returnType;
			this.entity = entity;
		}

		public PartialEntityQuery<T> with(SearchRestriction restriction) {
			this.restriction = restriction;
			return this;
		}

		public PartialEntityQuery<T> startingAt(int startIndex) {
			this.startIndex = startIndex;
			return this;
		}

		/**
		 * No range check is made here, whereas Crowd's query rejects a negative start or a limit
		 * below 1 other than ALL_RESULTS.
		 */
		public EntityQuery<T> returningAtMost(int maxResults) {
			this.maxResults = maxResults;
			return this;
		}

		public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
			return new PartialMembershipQuery<>(returnType, entity, entityToMatch, true);
		}

		public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
			return new PartialMembershipQuery<>(returnType, entity, entityToMatch, false);
		}

		@Override
		public Class<T> getReturnType() {
			return returnType;
		}

		@Override
		public EntityDescriptor getEntityDescriptor() {
			return entity;
		}

		@Override
		public SearchRestriction getSearchRestriction() {
			return restriction;
		}

		@Override
		public int getStartIndex() {
			return startIndex;
		}

		@Override
		public int getMaxResults() {
			return maxResults;
		}
	}

	public static class PartialMembershipQuery<T> implements MembershipQuery<T> {
		private final Class<T> returnType;
		private final EntityDescriptor entityToReturn;
		private final EntityDescriptor entityToMatch;
		private final boolean findChildren;
		private String nameToMatch;
		private int startIndex;
		private int maxResults = EntityQuery.ALL_RESULTS;

		PartialMembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch,
				boolean findChildren) {
			this.returnType = returnType;
			this.entityToReturn = entityToReturn;
			this.entityToMatch = entityToMatch;
			this.findChildren = findChildren;
		}

		public PartialMembershipQuery<T> withName(String nameToMatch) {
			this.nameToMatch = nameToMatch;
			return this;
		}

		public PartialMembershipQuery<T> startingAt(int startIndex) {
			this.startIndex = startIndex;
			return this;
		}

		public MembershipQuery<T> returningAtMost(int maxResults) {
			this.maxResults = maxResults;
			return this;
		}

		@Override
		public Class<T> getReturnType() {
			return returnType;
		}

		@Override
		public EntityDescriptor getEntityToReturn() {
			return entityToReturn;
		}

		@Override
		public EntityDescriptor getEntityToMatch() {
			return entityToMatch;
		}

		@Override
		public boolean isFindChildren() {
			return findChildren;
		}

		@Override
		public String getEntityNameToMatch() {
			return nameToMatch;
		}

		@Override
		public int getStartIndex() {
			return startIndex;
		}

		@Override
		public int getMaxResults() {
			return maxResults;
		}
	}
}
