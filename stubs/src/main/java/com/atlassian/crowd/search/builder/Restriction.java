// Stands in for the Crowd host API.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction.MatchMode;

public class Restriction {
	public static <T> RestrictionWithProperty<T> on(Property<T> property) {
		return new RestrictionWithProperty<>(property);
	}

	public static class RestrictionWithProperty<T> {
		private final Property<T> property;

		RestrictionWithProperty(Property<T> property) {
			this.property = property;
		}

		public PropertyRestriction<T> exactlyMatching(T value) {
			return matching(MatchMode.EXACTLY_MATCHES, value);
		}

		public PropertyRestriction<T> containing(T value) {
			return matching(MatchMode.CONTAINS, value);
		}

		public PropertyRestriction<T> startingWith(T value) {
			return matching(MatchMode.STARTS_WITH, value);
		}

		private PropertyRestriction<T> matching(MatchMode matchMode, T value) {
			return new PropertyRestriction<T>() {
				@Override
				public Property<T> getProperty() {
					return property;
				}

				@Override
				public MatchMode getMatchMode() {
					return matchMode;
				}

				@Override
				public T getValue() {
					return value;
				}
			};
		}
	}
}
