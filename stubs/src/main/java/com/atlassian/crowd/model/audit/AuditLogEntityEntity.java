// Stands in for the Crowd host API.
package com.atlassian.crowd.model.audit;

import com.atlassian.crowd.audit.AuditLogEntityType;

public class AuditLogEntityEntity {
	private Long entityId;
	private String entityName;
	private AuditLogEntityType entityType;

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public AuditLogEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(AuditLogEntityType entityType) {
		this.entityType = entityType;
	}
}
