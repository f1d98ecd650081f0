package com.belvolix.crowd;

/** Some constants. */
public interface BelvoLixIDConstants {

	/** The various keys to the settings */
	static final String BelvoLixIDSettingsKey = "com.belvolix.secsignid:crowd-settings";
	/**
	 * Settings key under which the token key name is stored, distinct from DefaultTokenKey, which
	 * is the fallback value used when crowd sets none.
	 */
	static final String TokenKeyKey = "com.belvolix.tokenkey";
	
	/** The default crowd token key (if not set by crowd directly) */
	static final String DefaultTokenKey = "crowd.token_key";

	/** The login param. */
	static final String SECSIGNID_LOGIN_PARAM_NAME = "secsignid-login";
	
	/** The param name of the return URL. */
	static final String RETURN_URL_PARAM_NAME = "returnUrl";
	
	/** The parameter we add to the crowd login page. */
	static final String CROWD_OS_DESTINATION_PARAM_NAME = "os_destination";

	/** The parameter we add to the crowd login page to always force a normal login. */
	static final String CROWD_SHOW_LOGIN_PARAM_NAME = "show-standard-login";
	
	/** The path to crowds login servlet. plugins/servlet/login */
	static final String CROWD_LOGIN_PATH = "plugins" + "/servlet/" + "login";
	
	/** The path for the SAML login. */
	static final String SAML_LOGIN_PATH = "sso.action";
	
	/** The path to our login servlet. /plugins/servlet/secsignid */
	static final String CROWD_BELVOLIX_LOGIN = "/plugins/servlet/secsignid";
	
	/** The start of our own servlet */
	static final String SECSIGNID_SERVLET_PATH = "/plugins/servlet/secsignid";
	
	/** The crowd admin page */
	static final String CROWD_CONSOLE_PATH = "/console/secure/console.action";
	
	/** The parameter to determine the login url. */
	static final String CROWD_LOGIN_URL_PARAM_NAME = "loginUrl";

	/** The response for the AJAX login for wrong captcha. */
	static final String WRONG_CAPTCHA_RESULT = "wrong-captcha";
}
