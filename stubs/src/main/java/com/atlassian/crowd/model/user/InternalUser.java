// Stands in for the Crowd host API.
package com.atlassian.crowd.model.user;

public interface InternalUser extends User {
	Long getId();
}
