/*
 * Active Objects entity in table BelvoLixIDCLOpt that holds login settings per user, keyed by the
 * non-null UserName. Each row has a method to activate, the last method used, and four Boolean
 * flags.
 */
package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("BelvoLixIDCLOpt")
public interface BelvoLixIDCLoginOptions extends RawEntity<String>  {
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();
	void setUserName(String username);
	String getMethodToActivate();
	void setMethodToActivate(String methodToactivate);
	String getLastMethodUsed();
	void setLastMethodUsed(String lastMethodUsed);
	Boolean getTOTPActive();
	void setTOTPActive(Boolean totpActive);
	Boolean getFIDOActive();
	void setFIDOActive(Boolean fidoActive);
	Boolean getBelvoLixIDActive();
	void setBelvoLixIDActive(Boolean BelvolixIDActive);;
	Boolean getMailOTPActive();
	void setMailOTPActive(Boolean MailOtpActive);
}
