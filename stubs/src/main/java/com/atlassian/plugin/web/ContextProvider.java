// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.plugin.web;

import java.util.Map;
import com.atlassian.plugin.PluginParseException;

public interface ContextProvider {
	void init(Map<String, String> params) throws PluginParseException;

	Map<String, Object> getContextMap(Map<String, Object> context);
}
