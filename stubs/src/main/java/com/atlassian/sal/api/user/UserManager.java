// Stands in for the SAL API of the Crowd host.
package com.atlassian.sal.api.user;

public interface UserManager {
	UserProfile getRemoteUser();

	boolean isAdmin(String username);
}
