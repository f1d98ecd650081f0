// Stands in for the SAL API of the Crowd host.
package com.atlassian.sal.api;

public interface ApplicationProperties {
	String getBuildNumber();
}
