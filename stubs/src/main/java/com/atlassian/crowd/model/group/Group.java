// Stands in for the Crowd host API.
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {
}
