// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler.config;

public enum RunMode {
	RUN_ONCE_PER_CLUSTER
}
