/*
 * Holds string defaults for the Share* settings keys in BelvoLixIDCommonConstants, with booleans
 * and numbers kept as text such as "true" or "300". Most are compile-time constants. The four
 * platform URL defaults are read once from the i18n resolver when the interface is initialised.
 */
package com.belvolix.atlassian.common.util;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

/**
 * Each field name is the Share* key text with dots turned into underscores plus "_default", so the
 * naming ties a default to its key by spelling alone.
 */
public interface BelvoLixIDDefaultValues {

    public static final String com_belvolix_share_server_url_default = "https://httpapi.belvolix.com";
    public static final String com_belvolix_share_use_fallback_default = "true";
    public static final String com_belvolix_share_fallback_server_url_default = "https://httpapi2.belvolix.com";
    public static final String com_belvolix_share_company_name_default = "";
    public static final String com_belvolix_share_use_restore_default = "false";
    public static final String com_belvolix_share_autofillusername_default = "false";
    public static final String com_belvolix_share_autofillusernamecompany_default = "true";
    public static final String com_belvolix_share_autofillmail_default = "false";
    public static final String com_belvolix_share_autofillpattern_default = "false";
    public static final String com_belvolix_share_autofillpatternpattern_default = "";
    public static final String com_belvolix_share_basicauth_default = "false";
    public static final String com_belvolix_share_accesstoken_default = "false";
    public static final String com_belvolix_share_safezone_default = "false";
    /**
     * The text of an empty array, so a parser that reads it gets no ranges rather than null.
     */
    public static final String com_belvolix_share_safezonerange_default = "[]";
    public static final String com_belvolix_share_noaccesspass_default = "false";
    public static final String com_belvolix_share_customlogin_default = "false";
    public static final String com_belvolix_share_logincolor_default = "#00a2e2";
    public static final String com_belvolix_share_crowdnewlogin_default = "false";
    public static final String com_belvolix_share_logintitle_default = "Hello there!";
    public static final String com_belvolix_share_loginsubtitle_default = "Lets get some work done";
    public static final String com_belvolix_share_sessiontimeout_default = "false";
    /**
     * The durations are stored as strings and must be parsed; Integer.parseInt("300") gives 300.
     */
    public static final String com_belvolix_share_sessiontimeout_duration_default = "300";
    public static final String com_belvolix_share_trustdevice_default = "false";
    public static final String com_belvolix_share_trustdevice_duration_default = "30";
    /**
     * These fields are not compile-time constants, so the first read of any of them initialises
     * the interface and runs all four getText calls. BelvoLixIDCommonStaticAccessor must already
     * hold a resolver at that point, or initialisation fails with ExceptionInInitializerError. The
     * resolved text then stays fixed for the life of the class.
     */
    public static final String com_belvolix_share_iOSUrl_default = BelvoLixIDCommonStaticAccessor
            .getI18nResolver().getText("secsignid.messages.activatetwofa.itunes.link");
    public static final String com_belvolix_share_androidUrl_default = BelvoLixIDCommonStaticAccessor
            .getI18nResolver().getText("secsignid.messages.activatetwofa.google.link");
    public static final String com_belvolix_share_windowsUrl_default = BelvoLixIDCommonStaticAccessor
            .getI18nResolver().getText("secsignid.messages.activatetwofa.windows.link");
    public static final String com_belvolix_share_macOSUrl_default = BelvoLixIDCommonStaticAccessor
            .getI18nResolver().getText("secsignid.messages.activatetwofa.mac.link");
    public static final String com_belvolix_share_customlogo_default = "";
    /**
     * Every method-enabled default is "true", matching the boolean defaults in
     * BelvoLixIDCommonConstants.
     */
    public static final String com_belvolix_share_passwordless_enabled_default = "true";
    public static final String com_belvolix_share_belvolix_enabled_default = "true";
    public static final String com_belvolix_share_mailotp_enabled_default = "true";
    public static final String com_belvolix_share_totp_enabled_default = "true";
    public static final String com_belvolix_share_fido_enabled_default = "true";
    public static final String com_belvolix_share_user_create_default = "true";
    public static final String com_belvolix_share_user_existing_default = "true";
    public static final String com_belvolix_share_user_change_default = "true";
}
