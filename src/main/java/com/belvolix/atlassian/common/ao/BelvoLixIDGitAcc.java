/*
 * Active Objects entity with one row per Bitbucket user name, which is the non-null primary key.
 * Each row records an authentication date, IP address and user agent, plus last access, last
 * denied and request start dates.
 */
package com.belvolix.atlassian.common.ao;

import java.util.Date;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

@Preload
public interface BelvoLixIDGitAcc extends RawEntity<String> {
	@NotNull
	@PrimaryKey("BitbucketUserName")
	String getBitbucketUserName();
	void setBitbucketUserName(String bitbucketusername);
	Date getAuthenticationDate();
	void setAuthenticationDate(Date AuthenticationDate);
	String getIpAddress();
	void setIpAddress(String ipaddress);
	String getUserAgent();
	void setUserAgent(String useragent);
	Date getLastAccessDate();
	void setLastAccessDate(Date lastaccessdate);
	Date getLastDeniedDate();
	void setLastDeniedDate(Date lastdenieddate);
	Date getRequestStartDate();
	void setRequestStartDate(Date requeststartdate);
}
