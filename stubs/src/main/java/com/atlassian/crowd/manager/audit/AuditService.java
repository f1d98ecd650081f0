// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.audit;

import com.atlassian.crowd.model.audit.AuditLogChangesetEntity;

public interface AuditService {
	void saveAudit(AuditLogChangesetEntity changeset);
}
