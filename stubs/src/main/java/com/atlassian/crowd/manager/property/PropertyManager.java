// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.property;

import java.net.URL;

public interface PropertyManager {
	URL getBaseUrl() throws PropertyManagerException;

	String getDeploymentTitle() throws PropertyManagerException;

	String getDomain();
}
