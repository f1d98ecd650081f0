/*
 * Active Objects entity keyed by a non-null string id that stores a last access time as a
 * primitive long.
 */
package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface BelvoLixIDSession extends RawEntity<String> {
	@NotNull
	@PrimaryKey
	String getId();
	void setId(String id);
	long getLastAccessTime();
	void setLastAccessTime(long lastAccessTime);
}
