package com.belvolix.crowd;

/** This is a specialized exception for BelvoLix. */
public class BelvoLixIDCrowdException extends Exception {

	/**
	 * Message key for localized display, kept apart from the plain message passed to Exception.
	 */
	private String i18nMessage;
	private int errorCode;
	private static final long serialVersionUID = 2654740961129412362L;
	
	/**
	 * The message goes to Exception; i18n and errorCode are stored unchecked, so either may be
	 * null or any int.
	 */
	public BelvoLixIDCrowdException(String message, String i18n, int errorCode) {
		super(message);
		i18nMessage= i18n;
		this.errorCode = errorCode;
	}

	/**
	 * @return the i18nMessage
	 */
	public String getI18nMessage() {
		return i18nMessage;
	}

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

}
