// Stands in for the Crowd host API.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;

public class GroupTermKeys {
	public static final Property<String> NAME = PropertyUtils.ofTypeString("name");
}
