// Stands in for the SAL API of the Crowd host.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
	PluginSettings createGlobalSettings();

	PluginSettings createSettingsForKey(String key);
}
