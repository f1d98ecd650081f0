// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.plugin;

public class PluginInformation {
	private final String version;

	public PluginInformation(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
