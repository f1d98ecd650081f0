// Stands in for the host's SchedulerService: runs each scheduled job's runner on its interval.
package stubs.host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostScheduler implements SchedulerService {

	private static final Logger logger = LoggerFactory.getLogger(HostScheduler.class);

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "host-scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
	private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

	@Override
	public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
		runners.put(jobRunnerKey, jobRunner);
	}

	@Override
	public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
		runners.remove(jobRunnerKey);
	}

	/**
	 * The first run is at the schedule's first run time, or right away without one; the runner is looked up at each run.
	 */
	@Override
	public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
		long interval = jobConfig.getSchedule().getIntervalInMillis();
		// Atlassian Scheduler treats an interval of 0 as a job that runs only once; this stub
		// throws for it instead.
		if (interval <= 0)
			throw new SchedulerServiceException("Interval must be positive: " + jobId);
		long delay = jobConfig.getSchedule().getFirstRunTime() == null ? 0
				: Math.max(0, jobConfig.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
		unscheduleJob(jobId);
		jobs.put(jobId, executor.scheduleAtFixedRate(() -> run(jobId, jobConfig.getJobRunnerKey()), delay, interval, TimeUnit.MILLISECONDS));
	}

	private void run(JobId jobId, JobRunnerKey key) {
		JobRunner runner = runners.get(key);
		try {
			// The runner gets an empty request here, whereas Atlassian Scheduler's request carries
			// the job ID, its config and the start time.
			logger.info("Job " + jobId + ": " + (runner == null ? "no runner" : runner.runJob(new JobRunnerRequest() {}).getRunOutcome()));
		} catch (RuntimeException e) {
			logger.error("Job " + jobId + " failed", e);
		}
	}

	@Override
	public void unscheduleJob(JobId jobId) {
		ScheduledFuture<?> job = jobs.remove(jobId);
		if (job != null)
			job.cancel(false);
	}

	@Override
	public JobDetails getJobDetails(JobId jobId) {
		return jobs.containsKey(jobId) ? new JobDetails() {} : null;
	}
}
