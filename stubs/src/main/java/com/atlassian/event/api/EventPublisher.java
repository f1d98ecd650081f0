// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.event.api;

public interface EventPublisher {
	void register(Object listener);

	void unregister(Object listener);
}
