// Stands in for the Crowd host API.
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.service.client.CrowdClient;

import stubs.host.HostCrowdClient;

public class RestCrowdClientFactory {
	public CrowdClient newInstance(String url, String applicationName, String applicationPassword) {
		// Application name and password are ignored here, unlike Crowd.
		return HostCrowdClient.connect(url);
	}
}
