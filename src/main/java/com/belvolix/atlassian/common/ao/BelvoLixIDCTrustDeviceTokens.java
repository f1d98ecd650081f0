/*
 * Active Objects entity in table BelvoLixIDCTDTok whose rows, keyed by a non-null string id, tie a
 * user name and user agent to a creation value.
 */
package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("BelvoLixIDCTDTok")
public interface BelvoLixIDCTrustDeviceTokens extends RawEntity<String>  {
	@NotNull
	@PrimaryKey
	String getId();
	void setId(String id);
	/**
	 * The user name is not a key, so one user may own several rows.
	 */
	@NotNull
	String getUserName();
	void setUserName(String username);
	@NotNull
	String getUserAgent();
	void setUserAgent(String userAgent);
	long getCreation();
	void setCreation(long creation);
}
