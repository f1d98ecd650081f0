// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

public class PluginAccessorBean {
}
