// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.scheduler;

public class JobRunnerResponse {
	public enum RunOutcome {
		SUCCESS, FAILED, ABORTED
	}

	private final RunOutcome runOutcome;
	private final String message;

	private JobRunnerResponse(RunOutcome runOutcome, String message) {
		this.runOutcome = runOutcome;
		this.message = message;
	}

	public static JobRunnerResponse success() {
		return new JobRunnerResponse(RunOutcome.SUCCESS, null);
	}

	public static JobRunnerResponse failed(Throwable cause) {
		return new JobRunnerResponse(RunOutcome.FAILED, String.valueOf(cause));
	}

	public static JobRunnerResponse aborted(String message) {
		return new JobRunnerResponse(RunOutcome.ABORTED, message);
	}

	public RunOutcome getRunOutcome() {
		return runOutcome;
	}

	public String getMessage() {
		return message;
	}
}
