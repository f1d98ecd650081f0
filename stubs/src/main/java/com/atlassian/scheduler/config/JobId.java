// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler.config;

public record JobId(String id) {
	public static JobId of(String id) {
		return new JobId(id);
	}
}
