// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler.config;

import java.util.Date;

public class Schedule {
	private final long intervalInMillis;
	private final Date firstRunTime;

	private Schedule(long intervalInMillis, Date firstRunTime) {
		this.intervalInMillis = intervalInMillis;
		this.firstRunTime = firstRunTime;
	}

	public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
		return new Schedule(intervalInMillis, firstRunTime);
	}

	public long getIntervalInMillis() {
		return intervalInMillis;
	}

	public Date getFirstRunTime() {
		return firstRunTime;
	}
}
