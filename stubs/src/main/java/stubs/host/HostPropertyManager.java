// Stands in for Crowd's PropertyManager: base URL, deployment title and the SSO cookie configuration.
package stubs.host;

import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.model.authentication.CookieConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

public class HostPropertyManager implements PropertyManager {

	private final URL baseUrl;
	private final String deploymentTitle;
	private final CookieConfiguration cookieConfiguration;

	public HostPropertyManager(String baseUrl, String deploymentTitle, String cookieName) throws MalformedURLException {
		this.baseUrl = new URL(baseUrl);
		this.deploymentTitle = deploymentTitle;
		this.cookieConfiguration = new CookieConfiguration(cookieName);
	}

	@Override
	public URL getBaseUrl() {
		return baseUrl;
	}

	@Override
	public String getDeploymentTitle() {
		return deploymentTitle;
	}

	/**
	 * The SSO cookie domain; null: the host's own.
	 */
	@Override
	public String getDomain() {
		return null;
	}

	/**
	 * Called by reflection by the plug-in.
	 */
	public CookieConfiguration getCookieConfiguration() {
		return cookieConfiguration;
	}
}
