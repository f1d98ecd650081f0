// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

public interface ApplicationService {
	User findUserByName(Application application, String name) throws UserNotFoundException;
}
