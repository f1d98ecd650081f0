// Stands in for the Crowd host API.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.embedded.api.Attributes;

public interface GroupWithAttributes extends Group, Attributes {
}
