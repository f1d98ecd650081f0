package com.belvolix.atlassian.common.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Maps each user name to exactly one BelvoLix ID.
 */
@Preload
public interface BelvoLixIDCUsers extends RawEntity<String>  {
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();
	void setUserName(String username);
	String getBelvoLixId();
	void setBelvoLixId(String sigsignid);
}
