/*
 * Scheduled job that sends a plugin registration update through the REST connector, naming the
 * plugin by the application and version the data accessor reports. Each run first reads three
 * static settings (cloud server in use, plugin account present, telemetry enabled) and aborts if
 * any of them is off. A REST error is turned into a failed response, so the scheduler records the
 * failure instead of receiving an exception.
 */
package com.belvolix.atlassian.common.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;

public class BelvoLixIDTelemetryJobRunner implements JobRunner
{

// ------------------------------ FIELDS ------------------------------

    public static final String KEY = "com.belvolix.atlassian.common.jobs.telemetry";
    /**
     * Supplies the application name and version used in the plugin name on each run.
     */
    private final BelvoLixIDDataAccessor dataAccessor;

// --------------------------- CONSTRUCTORS ---------------------------

    public BelvoLixIDTelemetryJobRunner(BelvoLixIDDataAccessor dataAccessor)
    {
	this.dataAccessor = dataAccessor;
    }

// --------------------- Interface JobRunner ---------------------

    public JobRunnerResponse runJob(JobRunnerRequest request)
    {
	// Settings are checked on every run since they may have changed since scheduling
	if (!BelvoLixIDCommonStaticAccessor.isUsingCloudServer() || !BelvoLixIDCommonStaticAccessor.hasPluginPinAccount()
		|| !BelvoLixIDCommonStaticAccessor.isTelemetryEnabled())
	{
	    // Aborted rather than failed, so a switched-off setting is reported to the scheduler as a
	    // skipped run, not an error.
	    return JobRunnerResponse.aborted("Telemetry not enabled.");
	}

	// For example application "App" and version "2.0" give "BelvoLix ID Atlassian App Plugin 2.0".
	String pluginName = "BelvoLix ID Atlassian " + dataAccessor.getApplication() + " Plugin " + dataAccessor.getVersion();
	String userID = null;
	String macAddress = null;

	try
	{
	    BelvoLixIDServerRESTConnector.updatePluginRegistration(macAddress, userID, pluginName, null);
	}
	catch (BelvoLixIDRESTException e)
	{
	    // The exception is handed to the scheduler with the failed response.
	    return JobRunnerResponse.failed(e);
	}

	return JobRunnerResponse.success();
    }
}
