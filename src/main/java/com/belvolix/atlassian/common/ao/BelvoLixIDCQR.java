/*
 * Active Objects entity that stores, per user, a QR code string with an identifier and a URL,
 * keyed by the non-null UserName column.
 */
package com.belvolix.atlassian.common.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

@Preload
public interface BelvoLixIDCQR extends RawEntity<String>  {
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();
	void setUserName(String UserName);
	/**
	 * UNLIMITED lets the QR code exceed the default string column length.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getQrCode();
	@StringLength(StringLength.UNLIMITED)
	void setQrCode(String qrCode);
	String getIdForQr();
	void setIdForQr(String idForQr);
	String getUrlForQR();
	void setUrlForQr(String urlForQr);
}
