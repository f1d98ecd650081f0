// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler.config;

public record JobRunnerKey(String key) {
	public static JobRunnerKey of(String key) {
		return new JobRunnerKey(key);
	}
}
