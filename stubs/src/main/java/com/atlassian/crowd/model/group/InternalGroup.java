// Stands in for the Crowd host API.
package com.atlassian.crowd.model.group;

public interface InternalGroup extends Group {
	Long getId();
}
