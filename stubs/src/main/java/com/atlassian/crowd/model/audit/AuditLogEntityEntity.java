// Stands in for the Crowd host API.
package com.atlassian.crowd.model.audit;

import com.atlassian.crowd.audit.AuditLogEntityType;

public class AuditLogEntityEntity {
	private String entityName;

	/**
	 * Ignored here, like the type; Crowd stores both.
	 */
	public void setEntityId(Long entityId) {
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setEntityType(AuditLogEntityType entityType) {
	}
}
