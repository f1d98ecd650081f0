// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler.config;

public class JobConfig {
	private final JobRunnerKey jobRunnerKey;
	private Schedule schedule;

	private JobConfig(JobRunnerKey jobRunnerKey) {
		this.jobRunnerKey = jobRunnerKey;
	}

	public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
		return new JobConfig(jobRunnerKey);
	}

	public JobConfig withSchedule(Schedule schedule) {
		this.schedule = schedule;
		return this;
	}

	/**
	 * The run mode is ignored here; the library keeps it.
	 */
	public JobConfig withRunMode(RunMode runMode) {
		return this;
	}

	public JobRunnerKey getJobRunnerKey() {
		return jobRunnerKey;
	}

	public Schedule getSchedule() {
		return schedule;
	}
}
