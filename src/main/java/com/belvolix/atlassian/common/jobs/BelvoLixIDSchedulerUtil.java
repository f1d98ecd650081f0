/*
 * Registers the telemetry job runner with the Atlassian scheduler and schedules one weekly job for
 * it, and removes both again on unregister. Both methods build the same job id from the runner key
 * plus ":job", so they always refer to the same stored job. The runner is registered before the
 * check for an existing job, so a restart re-attaches the runner even when the schedule is already
 * stored.
 */
package com.belvolix.atlassian.common.jobs;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDSchedulerUtil
{

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDSchedulerUtil.class);

    public static void registerJobRunner(SchedulerService schedulerService, BelvoLixIDDataAccessor dataAccessor)
    {
	logger.debug("Registering job runner");

	// Register the job runner
	JobRunnerKey jobRunnerKey = JobRunnerKey.of(BelvoLixIDTelemetryJobRunner.KEY);
	schedulerService.registerJobRunner(jobRunnerKey, new BelvoLixIDTelemetryJobRunner(dataAccessor));

	// Schedule the job
	JobId jobId = JobId.of(BelvoLixIDTelemetryJobRunner.KEY + ":job");
	// An existing job with this id is left as stored, so a changed interval or run mode here does
	// not reach a job scheduled earlier.
	if (schedulerService.getJobDetails(jobId) != null)
	{
	    return;
	}

	// Run every week
	long interval = 24 * 7 * 60 * 60 * 1000L;
	Schedule schedule = Schedule.forInterval(interval, null);

	JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey).withSchedule(schedule)
		.withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);

	try
	{
	    schedulerService.scheduleJob(jobId, jobConfig);
	}
	catch (SchedulerServiceException e)
	{
	    // A scheduling failure is only logged, so the caller carries on with the runner registered
	    // but no job scheduled.
	    logger.error("Couldn't schedule job: " + e.getMessage(), e);
	}
    }

    public static void unregisterJobRunner(SchedulerService schedulerService)
    {
	logger.debug("Unregistering job runner");
	JobRunnerKey jobRunnerKey = JobRunnerKey.of(BelvoLixIDTelemetryJobRunner.KEY);
	JobId jobId = JobId.of(BelvoLixIDTelemetryJobRunner.KEY + ":job");

	// The job is removed before its runner, using the same id that registerJobRunner built.
	schedulerService.unscheduleJob(jobId);
	schedulerService.unregisterJobRunner(jobRunnerKey);
    }

}
