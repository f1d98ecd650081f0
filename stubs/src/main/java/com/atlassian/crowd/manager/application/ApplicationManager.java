// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;

public interface ApplicationManager {
	boolean authenticate(Application application, PasswordCredential credential) throws ApplicationNotFoundException;

	Application findByName(String name) throws ApplicationNotFoundException;

	Application update(Application application) throws ApplicationManagerException, ApplicationNotFoundException;
}
