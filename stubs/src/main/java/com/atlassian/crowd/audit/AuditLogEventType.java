// Stands in for the Crowd host API.
package com.atlassian.crowd.audit;

public enum AuditLogEventType {
	USER_UPDATED, GROUP_UPDATED, CONFIGURATION_MODIFIED
}
