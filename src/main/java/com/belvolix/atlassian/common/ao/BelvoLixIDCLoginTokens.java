/*
 * Active Objects entity in table BelvoLixIDCLTok that holds, per user, a login token and a
 * two-step token, keyed by the non-null UserName column.
 */
package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("BelvoLixIDCLTok")
public interface BelvoLixIDCLoginTokens extends RawEntity<String>  {
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();
	void setUserName(String username);
	String getLoginToken();
	void setLoginToken(String loginToken);
	String getTwoStepToken();
	void setTwoStepToken(String twoSteptoken);
	/**
	 * The TOTP and MailOTP values are read as Strings but written as booleans.
	 */
	String getTOTPActive();
	void setTOTPActive(boolean TOTPActive);
	String getMailOTPActive();
	void setMailOTPActive(boolean MailOtpActive);
}
