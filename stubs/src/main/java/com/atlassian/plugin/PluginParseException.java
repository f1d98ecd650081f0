// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
