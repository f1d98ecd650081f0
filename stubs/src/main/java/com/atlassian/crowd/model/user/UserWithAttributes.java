// Stands in for the Crowd host API.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.api.Attributes;

public interface UserWithAttributes extends User, Attributes {
}
