// Stands in for the Crowd host API.
package com.atlassian.crowd.util;

public class BoundedCount {
	private final long count;

	public BoundedCount(long count) {
		this.count = count;
	}

	public long getCount() {
		return count;
	}
}
