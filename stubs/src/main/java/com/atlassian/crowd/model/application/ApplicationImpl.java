// Stands in for the Crowd host API.
package com.atlassian.crowd.model.application;

import java.util.HashMap;
import java.util.Map;

public class ApplicationImpl implements Application {
	private final String name;
	private final Map<String, String> attributes = new HashMap<>();

	public ApplicationImpl(String name) {
		this.name = name;
	}

	public static ApplicationImpl newInstance(Application application) {
		ApplicationImpl copy = new ApplicationImpl(application.getName());
		// Copies the name, and attributes only from an ApplicationImpl; Crowd's copy takes all
		// fields.
		if (application instanceof ApplicationImpl impl)
			copy.attributes.putAll(impl.attributes);
		return copy;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}
}
