// Stands in for the Crowd host API.
package com.atlassian.crowd.model.audit;

import java.util.Set;
import com.atlassian.crowd.audit.AuditLogEventType;

public class AuditLogChangesetEntity {
	private Set<AuditLogEntityEntity> entities;
	private String eventMessage;
	private AuditLogEventType eventType;
	private String ipAddress;

	public Set<AuditLogEntityEntity> getEntities() {
		return entities;
	}

	public void setEntities(Set<AuditLogEntityEntity> entities) {
		this.entities = entities;
	}

	public String getEventMessage() {
		return eventMessage;
	}

	public void setEventMessage(String eventMessage) {
		this.eventMessage = eventMessage;
	}

	public AuditLogEventType getEventType() {
		return eventType;
	}

	public void setEventType(AuditLogEventType eventType) {
		this.eventType = eventType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * The value is dropped in this stub, while Crowd's entity keeps its timestamp.
	 */
	public void setTimestamp(long timestamp) {
	}
}
