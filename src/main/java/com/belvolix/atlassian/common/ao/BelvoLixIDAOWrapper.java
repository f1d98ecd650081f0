/*
 * Makes the ActiveObjects service reachable statically once a constructor call has supplied it.
 */
package com.belvolix.atlassian.common.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Optional;

public class BelvoLixIDAOWrapper {
	static ActiveObjects ao = null;
	public BelvoLixIDAOWrapper(Optional<ActiveObjects> activeObjects) {
		// An empty Optional leaves the shared field as it was, which is null until some instance
		// gets a service.
		if (activeObjects.isPresent()) {
			ao = activeObjects.get();
		}
	}
	public static ActiveObjects getActiveObjects() {
		return ao;
	}
}
