// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler;

public class JobRunnerResponse {
	public enum RunOutcome {
		SUCCESS, FAILED, ABORTED
	}

	private final RunOutcome runOutcome;

	private JobRunnerResponse(RunOutcome runOutcome) {
		this.runOutcome = runOutcome;
	}

	public static JobRunnerResponse success() {
		return new JobRunnerResponse(RunOutcome.SUCCESS);
	}

	/**
	 * Cause and aborted's message are dropped; the library keeps both.
	 */
	public static JobRunnerResponse failed(Throwable cause) {
		return new JobRunnerResponse(RunOutcome.FAILED);
	}

	public static JobRunnerResponse aborted(String message) {
		return new JobRunnerResponse(RunOutcome.ABORTED);
	}

	public RunOutcome getRunOutcome() {
		return runOutcome;
	}
}
