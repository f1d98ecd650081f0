// Stands in for the Crowd host API.
package com.atlassian.crowd.service.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;

public interface CrowdClient {
	GroupWithAttributes getGroupWithAttributes(String name) throws GroupNotFoundException, OperationFailedException,
			InvalidAuthenticationException, ApplicationPermissionException;

	UserWithAttributes getUserWithAttributes(String name) throws UserNotFoundException, OperationFailedException,
			InvalidAuthenticationException, ApplicationPermissionException;

	List<String> searchGroupNames(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	List<User> searchUsers(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	void storeGroupAttributes(String groupName, Map<String, Set<String>> attributes) throws GroupNotFoundException,
			OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	void storeUserAttributes(String username, Map<String, Set<String>> attributes) throws UserNotFoundException,
			OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;
}
