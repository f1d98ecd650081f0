// Stands in for the SAL API of the Crowd host.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
	Object get(String key);

	Object put(String key, Object value);

	Object remove(String key);
}
