// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler;

public interface JobRunner {
	JobRunnerResponse runJob(JobRunnerRequest request);
}
