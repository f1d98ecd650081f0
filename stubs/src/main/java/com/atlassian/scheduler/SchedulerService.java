// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

public interface SchedulerService {
	/** null if the job is not scheduled. */
	JobDetails getJobDetails(JobId jobId);

	void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

	void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException;

	void unregisterJobRunner(JobRunnerKey jobRunnerKey);

	void unscheduleJob(JobId jobId);
}
