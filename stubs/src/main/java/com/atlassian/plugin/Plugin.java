// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.plugin;

public interface Plugin {
	String getKey();

	PluginInformation getPluginInformation();
}
