/*
 * Gathers the key strings, default values and numeric codes that the rest of the plugin shares, so
 * that every reader and writer of a stored value uses the same text. It holds short per-user value
 * keys, settings keys under the "com.belvolix." prefix with Default* values beside many of them,
 * group names, request parameter names, session state codes, fill-pattern placeholders, and Share*
 * keys under "com.belvolix.share.". Nothing here computes anything. The Default* constants are
 * typed as boolean, int or String, while the string defaults for the Share* keys live in
 * BelvoLixIDDefaultValues.
 */
package com.belvolix.atlassian.common.util;

/**
 * Every field of an interface is implicitly public, static and final, so the written modifiers
 * change nothing, and any class that implements this interface can use the names without
 * qualifying them.
 */
public interface BelvoLixIDCommonConstants {

    /**
     * Per-user value keys; these short names are not prefixed with "com.belvolix" and must stay
     * distinct from each other within the same store.
     */
    public static final String TWOFASETTINGSVALUEKEY = "belvolix.twofa";
    /**
     * Changing any string in this block leaves values already stored under the old string
     * unreachable through the constant, because the key text itself is the link.
     */
    public static final String ACTIVATEDSETTINGSVALUEKEY = "belvolix.activated";
    /**
     * Only some keys in this block carry the "belvolix." prefix, so a scan for that prefix finds
     * only those keys and misses these plain ones.
     */
    public static final String MAILOTPVALUEKEY = "mailotpallowed";
    public static final String FIDOVALUEKEY = "fidoallowed";
    public static final String TOTPVALUEKEY = "totpallowed";
    public static final String TWOSTEPVALUEKEY = "twostepallowed";
    public static final String PASSWORDLESSVALUEKEY = "passwordlessallowed";
    public static final String PASSWORDALLOWEDVALUEKEY = "pwdallowed";
    /**
     * The constant name and its stored key differ here ("usedtotpbefore"), so a search of stored
     * data must use the string, not the constant name.
     */
    public static final String TOTPACTIVEVALUEKEY = "usedtotpbefore";
    public static final String SECSIGNIDACTIVEVALUEKEY = "belvolix.secsignidactive";
    public static final String MAILOTPACTIVEVALUEKEY = "mailotpactive";
    public static final String FIDOACTIVEVALUEKEY = "fidoactive";
    /**
     * The token keys below are separate entries; a value stored under one is never found under
     * another.
     */
    public static final String LOGINTOKENVALUEKEY = "logintoken";
    public static final String TWOSTEPTOKENVALUEKEY = "twosteptoken";
    public static final String ACTIVEMETHODVALUEKEY = "activemethod";
    public static final String LASTMETHODUSEDVALUEKEY = "lastmethodused";
    public static final String TRUSTDEVICETOKEN = "trustdevicetoken";

    /**
     * The two success markers differ in both text and case, so a check against one never matches
     * the other.
     */
    String JIRA_SUCCESS = "success";
    String CONFLUENCE_SUCCESS = "OK";

    /**
     * Group names are plain names rather than prefixed keys; PASSWORDLESSGROUPNAME lacks the "2SA"
     * start that the other four share, so a prefix test on "2SA" skips it.
     */
    public static final String PASSWORDLESSGROUPNAME = "PasswordlessAllowed";
    public static final String TWOSTEPGROUPNAME = "2SASecSignIDAllowed";
    public static final String MAILOTPGROUPNAME = "2SAMailOTPAllowed";
    public static final String TOTPGROUPNAME = "2SATOTPAllowed";
    public static final String FIDOGROUPNAME = "2SAFIDOAllowed";

    /**
     * The servlet path starts with "/" and has no trailing slash, so appending it to a base URL
     * that ends in "/" gives a double slash.
     */
    public static final String STANDARD_LOGIN_PARAM_NAME = "show-standard-login";
    public static final String SECSIGNID_LOGIN_PARAM_NAME = "secsignid-login";
    public static final String SECSIGNID_SERVLET_PATH = "/plugins/servlet/secsignid";

    /**
     * "not allowed" ends with "allowed", so contains or endsWith cannot tell these two values
     * apart; only equals separates them.
     */
    public static final String ISALLOWEDSTRING = "allowed";
    public static final String ISNOTALLOWEDSTRING = "not allowed";

    public static final String BelvoLixIDSettingsKey = "com.belvolix.secsignid";

    /**
     * Primary and fallback server defaults; DefaultUseFallback starts true and DefaultNoFallback
     * starts false, and they are two separate flags with separate keys.
     */
    public static final String DefaultBelvoLixIDServer = "https://httpapi.belvolix.com";
    public static final String DefaultFallbackBelvoLixIDServer = "https://httpapi2.belvolix.com";
    public static final boolean DefaultUseFallback = true;
    public static final boolean DefaultNoFallback = false;
    public static final boolean DefaultFirstStart = true;
    public static final String DefaultCompanyName = "";
    public static final boolean DefaultUserChange = true;
    public static final boolean DefaultUseRestore = false;
    public static final boolean DefaultFillUsername = false;
    public static final boolean DefaultFillUsernameCompany = true;
    public static final boolean DefaultFillMail = false;
    public static final boolean DefaultFillPattern = false;
    public static final String DefaultFillPatternPattern = "";
    public static final boolean DefaultSynchronziable = false;
    public static final boolean DefaultSynchronziableWrite = false;
    public static final boolean DefaultSafeZone = false;
    public static final boolean DefaultUseForwardedHeader = false;
    public static final boolean DefaultNoAccesspass = false;
    public static final boolean DefaultCustomLogin = false;
    /**
     * A "#" followed by six hex digits, the same text the Share* colour default repeats.
     */
    public static final String DefaultLoginColor = "#00a2e2";
    public static final boolean DefaultUseNewCrowdLogin = false;
    public static final String DefaultLoginTitle = "Hello there!";
    public static final String DefaultLoginSubtitle = "Lets get some work done";
    public static final boolean DefaultHidePasswordlessLink = false;
    public static final boolean DefaultSessionTimeoutEnabled = false;
    /**
     * The default durations are 300 and 30; their units are fixed by the code that reads them, and
     * BelvoLixIDDefaultValues repeats them as the strings "300" and "30".
     */
    public static final int DefaultSessionTimeoutDuration = 300;
    public static final boolean DefaultTrustDeviceEnabled = false;
    public static final int DefaultTrustDeviceDuration = 30;
    public static final String DefaultCustomLogo = "";
    public static final boolean DefaultResetOncrowd = false;
    public static final boolean DefaultServiceDesk = true;
    public static final boolean DefaultServiceDesk2FA = false;
    public static final boolean DefaultDisableBasicAuth = false;
    public static final boolean DefaultDisableAccessToken = false;
    public static final String DefaultPinAccountUser = "ATLASSIAN_ADDONS";
    public static final byte[] DefaultPinAccountPassword = { 0 }; // encrypted default password (placeholder)

    /**
     * Key strings do not always echo the constant name: DisableBasicAuthKey is
     * "com.belvolix.basicauth" and SynchronziableIDsKey is "com.belvolix.synchid", so values are
     * found by the string, not by a guess from the name.
     */
    public static final String IDServerUrlOptionsKey = "com.belvolix.idserverurl";
    /**
     * This key is IDServerUrlOptionsKey plus ".fallback", so a prefix scan for the primary key
     * also returns this one.
     */
    public static final String FallbackIDServerUrlOptionsKey = "com.belvolix.idserverurl.fallback";
    public static final String ServiceNameOptionsKey = "com.belvolix.servicename";
    public static final String UseFallbackKey = "com.belvolix.usefallback";
    public static final String NoFallbackKey = "com.belvolix.nofallback";
    public static final String FirstStartKey = "com.belvolix.firststart";
    public static final String CompanyNameKey = "com.belvolix.companyname";
    public static final String UserChangeKey = "com.belvolix.userchange";
    public static final String UseRestoreKey = "com.belvolix.userestore";
    public static final String FillUsernameKey = "com.belvolix.autofillusername";
    public static final String FillUsernameCompanyKey = "com.belvolix.autofillusernamecompany";
    public static final String FillMailKey = "com.belvolix.autofillmail";
    public static final String FillPatternKey = "com.belvolix.autofillpattern";
    public static final String FillPatternPatternKey = "com.belvolix.autofillpatternpattern";
    public static final String DisableBasicAuthKey = "com.belvolix.basicauth";
    public static final String DisableAccessTokenKey = "com.belvolix.accesstoken";
    public static final String SynchronziableIDsKey = "com.belvolix.synchid";
    public static final String SynchronziableWriteKey = "com.belvolix.synchwrite";
    public static final String SecsignidAuthKey = "com.belvolix.secsignauth";
    public static final String PasswordlessKey = "com.belvolix.passwordless";
    public static final String TwostepKey = "com.belvolix.twostep";
    public static final String OtpAuthKey = "com.belvolix.otpauth";
    public static final String MailotpKey = "com.belvolix.mailotp";
    public static final String TotpKey = "com.belvolix.totp";
    public static final String SafeZoneKey = "com.belvolix.safezone";
    public static final String UseForwardedHeaderKey = "com.belvolix.useforwardedheader";
    public static final String SafeZoneRangeKey = "com.belvolix.safezonerange";
    public static final String WhiteListKey = "com.belvolix.whitelist";
    public static final String NoAccesspassKey = "com.belvolix.noaccesspass";
    public static final String CustomLoginKey = "com.belvolix.customlogin";
    public static final String LoginColorKey = "com.belvolix.logincolor";
    public static final String UseNewCrowdLoginKey = "com.belvolix.crowdnewlogin";
    public static final String LoginTitleKey = "com.belvolix.logintitle";
    public static final String LoginSubtitleKey = "com.belvolix.loginsubtitle";
    public static final String LoginCustomLinkKey = "com.belvolix.logincustomlink";
    public static final String LoginCustomLinkTextKey = "com.belvolix.logincustomlinktext";
    public static final String HidePasswordlessLinkKey = "com.belvolix.hidepasswordlesslink";
    public static final String SessionTimeoutEnabledKey = "com.belvolix.sessiontimeout";
    /**
     * The duration keys extend their enabled keys with ".duration"; "com.belvolix.sessiontimeout"
     * is a prefix of this key, so exact matching is needed to keep the flag and the number apart.
     */
    public static final String SessionTimeoutDurationKey = "com.belvolix.sessiontimeout.duration";
    public static final String TrustDeviceEnabledKey = "com.belvolix.trustdevice";
    public static final String TrustDeviceDurationKey = "com.belvolix.trustdevice.duration";
    /**
     * The platform URL keys keep mixed case such as "iOSUrl", and String.equals is case-sensitive,
     * so an all-lower-case spelling would be a different key.
     */
    public static final String IOSUrlKey = "com.belvolix.iOSUrl";
    public static final String AndroidUrlKey = "com.belvolix.androidUrl";
    public static final String WindowsUrlKey = "com.belvolix.windowsUrl";
    public static final String MacOSUrlKey = "com.belvolix.macOSUrl";
    /**
     * These are message keys, not settings keys; BelvoLixIDDefaultValues passes the same four
     * strings to the i18n resolver to build its Share* URL defaults.
     */
    public static final String DefaultIOSUrlI18NKey = "secsignid.messages.activatetwofa.itunes.link";
    public static final String DefaultAndroidUrlI18NKey = "secsignid.messages.activatetwofa.google.link";
    public static final String DefaultWindowsUrlI18NKey = "secsignid.messages.activatetwofa.windows.link";
    public static final String DefaultMacOSUrlI18NKey = "secsignid.messages.activatetwofa.mac.link";
    public static final String CustomLogoKey = "com.belvolix.customlogo";
    public static final String ResetOnCrowdKey = "com.belvolix.resetcrowd";
    public static final String CrowdUrlKey = "com.belvolix.crowdurl";
    public static final String IsAdFreeKey = "com.belvolix.isadfree";
    public static final String ServiceDeskKey = "com.belvolix.servicedesk";
    public static final String ServiceDesk2FAKey = "com.belvolix.servicedesk.2fa";
    public static final String ServiceDeskGroupKey = "com.belvolix.servicedeskgroup";
    public static final String FromOTPKey = "com.belvolix.fromotp";
    public static final String GitAccess2FAEnabledKey = "com.belvolix.gitaccess.2fa.enabled";
    /**
     * Values stored under GitAccess2FAEnabledKey: 0 off, 1 BelvoLixID, 2 mail OTP.
     */
    public static final Integer GitAccess2FADisabled = 0;
    /**
     * These codes are Integer objects, and == on two Integer objects compares references, so
     * compare them with equals or intValue.
     */
    public static final Integer GitAccess2FABelvoLixIdEnabled = 1;
    public static final Integer GitAccess2FAMailOTPEnabled = 2;
    public static final String GitAccessIpSafeZoneEnabled = "com.belvolix.gitaccess.ipsafezone.enabled";
    public static final String GitAccessBlockUserWithoutBelvoLixId = "com.belvolix.gitaccess.block.user.without.secsignid";
    public static final String GitAccessNew2FARequiredAfterHours = "com.belvolix.gitaccess.new2fa.required.after.hours";
    public static final Integer GitAccessNew2FARequiredAfterHoursDefaultValue = 0;
    public static final String GitAccessEnabledForGroup = "com.belvolix.gitaccess.enabled.for.group";
    /**
     * Command type codes are plain ints (0 unknown, 1 read, 2 write), so == compares their values
     * directly.
     */
    public static final int GitAccessCmdTypeUnknown = 0;
    public static final int GitAccessCmdTypeRead = 1;
    public static final int GitAccessCmdTypeWrite = 2;
    public static final String GitAccessProtectReadCmdsBy2FA = "com.belvolix.gitaccess.protect.read.commands";
    public static final String PinAccountUserKey = "com.belvolix.pinuser";
    public static final String PinAccountPasswordKey = "com.belvolix.pinpassword";
    public static final String AESSecret = "AES_SECRET_PLACEHOLDER";

    /**
     * Both flag pairs use 1 for allowed and 0 for not allowed, boxed as Integer, so the note on
     * equals above applies here too.
     */
    public static final Integer PasswordLoginIsAllowed = 1;
    public static final Integer PasswordLoginIsNotAllowed = 0;
    public static final Integer AuthIsAllowed = 1;
    public static final Integer AuthIsNotAllowed = 0;

    /**
     * SESSION_STATE_NOSTATE is 0, the value of an int field that is never assigned, so such a
     * field reads as no state; the codes run from 0 to 8 without gaps.
     */
    public static final int SESSION_STATE_NOSTATE = 0;
    public static final int SESSION_STATE_PENDING = 1;
    public static final int SESSION_STATE_EXPIRED = 2;
    public static final int SESSION_STATE_AUTHENTICATED = 3;
    public static final int SESSION_STATE_DENIED = 4;
    public static final int SESSION_STATE_SUSPENDED = 5;
    public static final int SESSION_STATE_CANCELED = 6;
    public static final int SESSION_STATE_FETCHED = 7;
    public static final int SESSION_STATE_INVALID = 8;

    /**
     * Each placeholder is wrapped in "%" on both sides; if each token is replaced by its value,
     * the pattern "%username%.%index%" with user name "ab" and index 2 becomes "ab.2".
     */
    public static final String PATTERN_USERNAME = "%username%";
    public static final String PATTERN_MAIL = "%mail%";
    public static final String PATTERN_DISPLAYNAME = "%displayname%";
    public static final String PATTERN_INDEX = "%index%";

    /**
     * Host application names; capitalisation is part of each value, so comparisons must match it
     * exactly.
     */
    public static final String JIRA = "Jira";
    public static final String BAMBOO = "Bamboo";
    public static final String BITBUCKET = "Bitbucket";
    public static final String CROWD = "Crowd";
    public static final String CONFLUENCE = "Confluence";

    /**
     * Every authentication method defaults to enabled.
     */
    public static final boolean PasswordlessAuthDefaultValue = true;
    public static final boolean BelvoLixAuthDefaultValue = true;
    public static final boolean MailOTPAuthDefaultValue = true;
    public static final boolean TOTPAuthDefaultValue = true;
    public static final boolean FIDOAuthDefaultValue = true;

    /**
     * PasswordlessAuthEnabledKey is PasswordlessKey plus ".enabled"; they are distinct keys even
     * though one is a prefix of the other.
     */
    public static final String PasswordlessAuthEnabledKey = "com.belvolix.passwordless.enabled";
    public static final String BelvoLixAuthEnabledKey = "com.belvolix.belvolix.enabled";
    public static final String MailOTPAuthEnabledKey = "com.belvolix.mailotp.enabled";
    public static final String TOTPAuthEnabledKey = "com.belvolix.totp.enabled";
    public static final String FIDOAuthEnabledKey = "com.belvolix.fido.enabled";
    /**
     * Share* keys mirror the plain keys for settings shared between applications; defaults are in
     * BelvoLixIDDefaultValues.
     */
    public static final String ShareOTPKey = "com.belvolix.share.settings";
    /**
     * GroupsCreatedKey sits among the Share* keys but has no ".share." segment; its default,
     * DefaultCreatedGroups, is false.
     */
    public static final String GroupsCreatedKey = "com.belvolix.groups.created";
    public static final String ShareServerUrlKey = "com.belvolix.share.server.url";
    public static final String ShareUseFallbackKey = "com.belvolix.share.use.fallback";
    public static final String ShareFallbackServerUrlKey = "com.belvolix.share.fallback.server.url";
    public static final String ShareCompanyNameKey = "com.belvolix.share.company.name";
    public static final String ShareUseRestoreKey = "com.belvolix.share.use.restore";
    public static final String ShareFillUsernameKey = "com.belvolix.share.autofillusername";
    public static final String ShareFillUsernameCompanyKey = "com.belvolix.share.autofillusernamecompany";
    public static final String ShareFillMailKey = "com.belvolix.share.autofillmail";
    public static final String ShareFillPatternKey = "com.belvolix.share.autofillpattern";
    public static final String ShareFillPatternPatternKey = "com.belvolix.share.autofillpatternpattern";
    public static final String ShareDisableBasicAuthKey = "com.belvolix.share.basicauth";
    public static final String ShareDisableAccessTokenKey = "com.belvolix.share.accesstoken";
    public static final String ShareSafeZoneKey = "com.belvolix.share.safezone";
    public static final String ShareSafeZoneRangeKey = "com.belvolix.share.safezonerange";
    public static final String ShareNoAccesspassKey = "com.belvolix.share.noaccesspass";
    public static final String ShareCustomLoginKey = "com.belvolix.share.customlogin";
    public static final String ShareLoginColorKey = "com.belvolix.share.logincolor";
    public static final String ShareUseNewCrowdLoginKey = "com.belvolix.share.crowdnewlogin";
    public static final String ShareLoginTitleKey = "com.belvolix.share.logintitle";
    public static final String ShareLoginSubtitleKey = "com.belvolix.share.loginsubtitle";
    public static final String ShareSessionTimeoutEnabledKey = "com.belvolix.share.sessiontimeout";
    public static final String ShareSessionTimeoutDurationKey = "com.belvolix.share.sessiontimeout.duration";
    public static final String ShareTrustDeviceEnabledKey = "com.belvolix.share.trustdevice";
    public static final String ShareTrustDeviceDurationKey = "com.belvolix.share.trustdevice.duration";
    public static final String ShareIOSUrlKey = "com.belvolix.share.iOSUrl";
    public static final String ShareAndroidUrlKey = "com.belvolix.share.androidUrl";
    public static final String ShareWindowsUrlKey = "com.belvolix.share.windowsUrl";
    public static final String ShareMacOSUrlKey = "com.belvolix.share.macOSUrl";
    public static final String ShareCustomLogoKey = "com.belvolix.share.customlogo";
    public static final String SharePasswordlessEnabledKey = "com.belvolix.share.passwordless.enabled";
    public static final String ShareBelvoLixEnabledKey = "com.belvolix.share.belvolix.enabled";
    public static final String ShareMailOTPEnabledKey = "com.belvolix.share.mailotp.enabled";
    public static final String ShareTOTPEnabledKey = "com.belvolix.share.totp.enabled";
    public static final String ShareFIDOEnabledKey = "com.belvolix.share.fido.enabled";
    /**
     * The user create, existing and change share keys pair with the "true" string defaults at the
     * end of BelvoLixIDDefaultValues.
     */
    public static final String ShareUserCreateKey = "com.belvolix.share.user.create";
    public static final String ShareUserExistingKey = "com.belvolix.share.user.existing";
    public static final String ShareUserChangeKey = "com.belvolix.share.user.change";

    public static final String LDAPAttrKey = "com.belvolix.ldapattr";
    public static final String LDAPEnableKey = "com.belvolix.ldapenable";
    public static final String LocalEnableKey = "com.belvolix.localenable";
    public static final String WriteLDAPKey = "com.belvolix.writeldap";

    /**
     * These defaults are strings, not booleans; Boolean.parseBoolean gives true only for "true" in
     * any case, and false for every other text, including null.
     */
    public static final String DefaultLDAPEnable = "false";
    public static final String DefaultLocalEnable = "true";
    public static final String DefaultWriteLDAPEnable = "false";
    public static final String DefaultLDAPAttr = "secsignid";
    public static final String DefaultAllowUserCreate = "true";
    public static final String DefaultAllowUserExisting = "true";

    /**
     * Their defaults, DefaultAllowUserCreate and DefaultAllowUserExisting, are the string "true".
     */
    public static final String AllowUserCreateKey = "com.belvolix.allow.user.create";
    public static final String AllowUserExistingKey = "com.belvolix.allow.user.existing";

    /**
     * The inform and observe keys have no Default* constant of their own here, except
     * DefaultInformUser and DefaultInformAdmin, which are both false.
     */
    public static final String InformGroupKey = "com.belvolix.inform.group";
    public static final String ObserveGroupKey = "com.belvolix.observe.group";
    public static final String InformUserKey = "com.belvolix.inform.user";
    public static final String InformAdminKey = "com.belvolix.inform.admin";

    /**
     * Cached base URL and telemetry keys; DefaultTelemetry is false.
     */
    public static final String CachedBaseUrlKey = "com.belvolix.cachedbaseurl";
    public static final String TelemetryKey = "com.belvolix.telemetry";

    public static final boolean DefaultCreatedGroups = false;
    public static final boolean DefaultInformUser = false;
    public static final boolean DefaultInformAdmin = false;
    public static final boolean DefaultTelemetry = false;

    /**
     * This marker for an empty attribute is ordinary non-empty text, so a null or isEmpty() test
     * does not detect it; only equals against this constant does.
     */
    public static final String EMPTY_ATTRIBUTE_VALUE = "BELVOLIX_NULL";

    /**
     * The request parameter name is case-sensitive, like all the other names here.
     */
    public static final String RETURN_URL_PARAM_NAME = "returnUrl";

    public static final boolean DefaultGitAccess2FAEnabledKey = false;
}
