// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.core.util;

import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.impl.DelegatingGroupWithAttributes;

public class ConversionUtils {
	public static GroupWithAttributes toEmbeddedGroupWithAttributes(com.atlassian.crowd.model.group.GroupWithAttributes group) {
		return new DelegatingGroupWithAttributes(group, group);
	}
}
