// Stands in for the Crowd host API.
package com.atlassian.crowd.audit;

public enum AuditLogEntityType {
	USER, GROUP, DIRECTORY
}
