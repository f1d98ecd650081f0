/*
 * Active Objects entity recording one IP string per user, keyed by the non-null UserName column.
 */
package com.belvolix.atlassian.common.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

@Preload
public interface BelvoLixIDCIPs extends RawEntity<String> {
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();
	void setUserName(String username);
	String getIP();
	void setIP(String Ip);
}
