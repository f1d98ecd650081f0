/*
 * Holds the host services that Spring injects in static fields, so any code can reach them without
 * injection, and reads and writes the plug-in's options in the global plug-in settings. Every
 * option is stored as a string: typed getters parse it back and fall back to a default when the
 * key is absent, and the savers store String.valueOf of the value. The PIN account password is
 * encrypted with PinPasswordCipher before it is stored and decrypted after it is read. Settings
 * can be copied to another add-on: a one-time code guards the exchange, and one table maps each
 * shared JSON key to a local key and a default.
 */
package com.belvolix.atlassian.common.accessor;

import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.*;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.belvolix.atlassian.common.crypto.BelvoLixExceptionKey;
import com.belvolix.atlassian.common.crypto.PinPasswordCipher;
import com.belvolix.atlassian.common.data.BelvoLixIDWhiteListItem;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDDefaultValues;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Static access to the host services and to the plug-in's settings, which are kept as strings in
 * the global plug-in settings.
 */
@Component
public class BelvoLixIDCommonStaticAccessor {

    /**
     * Used only to log failures of the ID server call and of reading the PIN password.
     */
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDCommonStaticAccessor.class);
    /**
     * Source of the eight-digit codes for sharing settings.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * These four fields are null until Spring builds the component, so every static getter and
     * every settings read before that returns null or fails.
     */
    private static PluginSettingsFactory pluginSettingsFactory;
    private static I18nResolver i18nResolver;
    private static ApplicationProperties applicationProperties;
    private static BelvoLixIDDataAccessor belvoLixIDDataAccessor;

    /**
     * The instance exists only to copy the injected services into the static fields; a second
     * construction replaces them.
     */
    @Autowired
    public BelvoLixIDCommonStaticAccessor(
            PluginSettingsFactory pluginSettingsFactory,
            I18nResolver i18nResolver,
            ApplicationProperties applicationProperties,
            BelvoLixIDDataAccessor belvoLixIDDataAccessor) {
        BelvoLixIDCommonStaticAccessor.pluginSettingsFactory = pluginSettingsFactory;
        BelvoLixIDCommonStaticAccessor.i18nResolver = i18nResolver;
        BelvoLixIDCommonStaticAccessor.applicationProperties = applicationProperties;
        BelvoLixIDCommonStaticAccessor.belvoLixIDDataAccessor = belvoLixIDDataAccessor;
    }

    public static PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    public static I18nResolver getI18nResolver() {
        return i18nResolver;
    }

    public static ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public static BelvoLixIDDataAccessor getBelvoLixIDDataAccessor() {
        return belvoLixIDDataAccessor;
    }

    /**
     * Gives the full printed stack trace as text, including causes, for logging or display.
     */
    public static String getStackTraceOfError(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Asks the factory on each call, so every read and write goes to the global settings and
     * nothing is cached here.
     */
    private static PluginSettings settings() {
        return pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * Stored values are expected to be strings, as put writes them; any other stored type fails
     * the cast.
     */
    private static String get(String key, String defaultValue) {
        Object value = settings().get(key);
        return value == null ? defaultValue : (String) value;
    }

    private static String getNotEmpty(String key, String defaultValue) {
        String value = get(key, "");
        // An empty stored string counts as unset, e.g. a saved "" for the server URL still yields
        // the default server, while get would return "".
        return value.isEmpty() ? defaultValue : value;
    }

    private static boolean get(String key, boolean defaultValue) {
        // Only "true", in any letter case, gives true, so a stored "yes" or "1" reads as false.
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    private static int get(String key, int defaultValue) {
        // A stored value that is not a whole number makes Integer.parseInt throw
        // NumberFormatException instead of giving the default.
        return Integer.parseInt(get(key, String.valueOf(defaultValue)));
    }

    private static void put(String key, Object value) {
        // String.valueOf turns a null value into the text "null", which later reads back as that
        // text and not as the default.
        settings().put(key, String.valueOf(value));
    }

    // ID server

    public static String getBelvoLixIdServerUrl() {
        return getNotEmpty(IDServerUrlOptionsKey, DefaultBelvoLixIDServer);
    }

    public static void saveServerUrl(String url) {
        put(IDServerUrlOptionsKey, url);
    }

    public static String getFallbackBelvoLixIdServerUrl() {
        return getNotEmpty(FallbackIDServerUrlOptionsKey, DefaultFallbackBelvoLixIDServer);
    }

    public static void saveFallbackServerUrl(String url) {
        put(FallbackIDServerUrlOptionsKey, url);
    }

    public static boolean getUseFallback() {
        return get(UseFallbackKey, DefaultUseFallback);
    }

    public static void saveUseFallback(boolean useFallback) {
        put(UseFallbackKey, useFallback);
    }

    public static boolean getNoFallback() {
        return get(NoFallbackKey, DefaultNoFallback);
    }

    public static boolean isUsingCloudServer() {
        // Compares the effective URL, so with nothing stored, or an empty value, this is true
        // because the default is used.
        return getBelvoLixIdServerUrl().equals(DefaultBelvoLixIDServer);
    }

    /**
     * Tells the ID server the plug-in's base URL when it differs from the cached one; a failure is
     * logged, and the URL is cached only once the server took it.
     */
    public static void updateBaseUrl(String baseUrl) {
        // String.valueOf makes a null base URL the text "null"; with no cached URL, get returns
        // null and the comparison fails, so the registration is sent. Once "null" is cached, later
        // null calls return here.
        if (String.valueOf(baseUrl).equals(get(CachedBaseUrlKey, null))) {
            return;
        }
        try {
            // Only the base URL argument is supplied; the other three are passed as null.
            BelvoLixIDServerRESTConnector.updatePluginRegistration(null, null, null, baseUrl);
            // Cached only after the call returns, so a failed call leaves the old value and the
            // next call tries again.
            put(CachedBaseUrlKey, baseUrl);
        } catch (BelvoLixIDRESTException e) {
            logger.error("Cannot send the base URL to the ID server: " + e.getMessage());
        }
    }

    public static boolean isTelemetryEnabled() {
        return get(TelemetryKey, DefaultTelemetry);
    }

    // PIN account; the password is stored encrypted as "b;b;...;"

    public static boolean hasPluginPinAccount() {
        // Both parts must be non-empty; a user name without a password counts as no account.
        return !get(PinAccountUserKey, "").isEmpty() && !get(PinAccountPasswordKey, "").isEmpty();
    }

    public static void savePinAccount(String[] userAndPassword) throws BelvoLixExceptionKey {
        // Encrypting first means a BelvoLixExceptionKey from the cipher leaves the stored account
        // unchanged; the array needs at least two elements, user at 0 and password at 1.
        String encrypted = BelvoLixIDMappingUtils.arrayToString(PinPasswordCipher.encrypt(userAndPassword[1]));
        put(PinAccountUserKey, userAndPassword[0]);
        put(PinAccountPasswordKey, encrypted);
    }

    public static void deletePinAccount() {
        // Removes both keys, so hasPluginPinAccount is false afterwards.
        settings().remove(PinAccountUserKey);
        settings().remove(PinAccountPasswordKey);
    }

    /**
     * @return the stored PIN account name, or null
     */
    public static String getPluginPinAccountName() {
        return hasPluginPinAccount() ? get(PinAccountUserKey, null) : null;
    }

    /**
     * @return the decrypted PIN account password, or null if none is stored or it cannot be
     *         decrypted
     */
    public static String getPluginPinAccountPassword() {
        if (!hasPluginPinAccount()) {
            return null;
        }
        try {
            // The stored string is turned back into bytes and decrypted; any exception on the way
            // is logged and yields null.
            return PinPasswordCipher.decrypt(BelvoLixIDMappingUtils.stringToByteArray(get(PinAccountPasswordKey, "")));
        } catch (Exception e) {
            logger.error("Cannot read the PIN account password: " + e.getMessage());
            return null;
        }
    }

    // company and service

    public static String getCompanyName() {
        return get(CompanyNameKey, DefaultCompanyName);
    }

    public static void saveCompanyName(String companyName) {
        put(CompanyNameKey, companyName);
    }

    /**
     * The company name as the part after "@" of generated IDs: lower case, only ID characters.
     */
    public static String getCleanLowerCaseCompanyName() {
        // Example: "Acme Corp." becomes "acme corp." and then "acmecorp.", as the blank is not in
        // the allowed set.
        return getCompanyName().toLowerCase().replaceAll("[^a-z0-9._+-]", "");
    }

    public static boolean belvoLixIdContainsIllegalCharacters(String id) {
        // Null is illegal, while the empty string passes, as the pattern allows zero characters;
        // "a b" fails because of the blank.
        return id == null || !id.matches("[A-Za-z0-9._@+-]*");
    }

    public static String getServiceName() {
        return get(ServiceNameOptionsKey, "");
    }

    public static void saveServiceName(String serviceName) {
        put(ServiceNameOptionsKey, serviceName);
    }

    public static boolean getFirstStart() {
        return get(FirstStartKey, DefaultFirstStart);
    }

    public static void saveFirstStart(boolean firstStart) {
        put(FirstStartKey, firstStart);
    }

    public static void saveAuthenticationFixStarted() {
        // Writes a marker flag under a fixed key; no getter for it is shown in this class.
        put("fixFor4_5_0_groups_started", true);
    }

    public static void saveAuthenticationFixed() {
        put("fixFor4_5_0_groups_done", true);
    }

    // IDs of users

    public static boolean getUserChange() {
        return get(UserChangeKey, DefaultUserChange);
    }

    public static boolean getUseRestore() {
        return get(UseRestoreKey, DefaultUseRestore);
    }

    public static boolean getAutoFillUsername() {
        return get(FillUsernameKey, DefaultFillUsername);
    }

    public static void saveAutoFillUsername(boolean value) {
        put(FillUsernameKey, value);
    }

    public static boolean getAutoFillUsernameCompany() {
        return get(FillUsernameCompanyKey, DefaultFillUsernameCompany);
    }

    public static void saveAutoFillUsernameCompany(boolean value) {
        put(FillUsernameCompanyKey, value);
    }

    public static boolean getAutoFillMail() {
        return get(FillMailKey, DefaultFillMail);
    }

    public static void saveAutoFillMail(boolean value) {
        put(FillMailKey, value);
    }

    public static boolean getAutoFillPattern() {
        return get(FillPatternKey, DefaultFillPattern);
    }

    public static void saveAutoFillPattern(boolean value) {
        put(FillPatternKey, value);
    }

    public static String getAutoFillPatternPattern() {
        return get(FillPatternPatternKey, DefaultFillPatternPattern);
    }

    public static boolean getAllowUserCreate() {
        // The default is kept as a string constant and parsed, so it follows the same "true" rule
        // as stored values.
        return get(AllowUserCreateKey, Boolean.parseBoolean(DefaultAllowUserCreate));
    }

    public static void saveAllowUserCreate(boolean value) {
        put(AllowUserCreateKey, value);
    }

    public static boolean getAllowUserExisting() {
        return get(AllowUserExistingKey, Boolean.parseBoolean(DefaultAllowUserExisting));
    }

    public static void saveAllowUserExisting(boolean value) {
        put(AllowUserExistingKey, value);
    }

    public static boolean isSynchronizable() {
        return get(SynchronziableIDsKey, DefaultSynchronziable);
    }

    public static void saveSynchronizable(boolean value) {
        put(SynchronziableIDsKey, value);
    }

    public static boolean isSynchronizableWrite() {
        return get(SynchronziableWriteKey, DefaultSynchronziableWrite);
    }

    public static void saveSynchronizableWrite(boolean value) {
        put(SynchronziableWriteKey, value);
    }

    // external access

    public static boolean isBasicAuthDisabled() {
        return get(DisableBasicAuthKey, DefaultDisableBasicAuth);
    }

    public static void saveDisableBasicAuth(boolean value) {
        put(DisableBasicAuthKey, value);
    }

    public static boolean isAccessTokenDisabled() {
        return get(DisableAccessTokenKey, DefaultDisableAccessToken);
    }

    public static void saveDisableAccessToken(boolean value) {
        put(DisableAccessTokenKey, value);
    }

    public static List<BelvoLixIDWhiteListItem> getWhiteList() {
        String whiteList = get(WhiteListKey, "");
        // An empty setting gives a new empty list rather than being handed to the parser.
        return whiteList.isEmpty() ? new ArrayList<>() : BelvoLixIDWhiteListItem.getListFromString(whiteList);
    }

    public static boolean getUseForwardedHeader() {
        return get(UseForwardedHeaderKey, DefaultUseForwardedHeader);
    }

    public static boolean getSafeZone() {
        return get(SafeZoneKey, DefaultSafeZone);
    }

    public static String getIPRanges() {
        return get(SafeZoneRangeKey, BelvoLixIDDefaultValues.com_belvolix_share_safezonerange_default);
    }

    public static boolean getNoAccessPass() {
        return get(NoAccesspassKey, DefaultNoAccesspass);
    }

    // login page

    public static boolean getCustomLogin() {
        return get(CustomLoginKey, DefaultCustomLogin);
    }

    public static String getLoginColor() {
        return get(LoginColorKey, DefaultLoginColor);
    }

    public static boolean getUseNewCrowdLogin() {
        return get(UseNewCrowdLoginKey, DefaultUseNewCrowdLogin);
    }

    public static String getLoginTitle() {
        return get(LoginTitleKey, DefaultLoginTitle);
    }

    public static String getLoginSubtitle() {
        return get(LoginSubtitleKey, DefaultLoginSubtitle);
    }

    public static String getCustomLogo() {
        return get(CustomLogoKey, DefaultCustomLogo);
    }

    public static boolean getHidePasswordlessLink() {
        return get(HidePasswordlessLinkKey, DefaultHidePasswordlessLink);
    }

    public static boolean getSessionTimeoutEnabled() {
        return get(SessionTimeoutEnabledKey, DefaultSessionTimeoutEnabled);
    }

    public static int getSessionTimeoutDuration() {
        return get(SessionTimeoutDurationKey, DefaultSessionTimeoutDuration);
    }

    public static boolean getTrustDeviceEnabled() {
        return get(TrustDeviceEnabledKey, DefaultTrustDeviceEnabled);
    }

    public static int getTrustDeviceDuration() {
        return get(TrustDeviceDurationKey, DefaultTrustDeviceDuration);
    }

    // directories

    public static boolean getLocalEnable() {
        return get(LocalEnableKey, Boolean.parseBoolean(DefaultLocalEnable));
    }

    public static boolean getLDAPEnable() {
        return get(LDAPEnableKey, Boolean.parseBoolean(DefaultLDAPEnable));
    }

    public static String getLDAPBelvoLixIDAttr() {
        return get(LDAPAttrKey, DefaultLDAPAttr);
    }

    public static boolean getWriteLDAPEnable() {
        return get(WriteLDAPKey, Boolean.parseBoolean(DefaultWriteLDAPEnable));
    }

    // methods

    public static boolean getPasswordlessAuthEnabled() {
        return get(PasswordlessAuthEnabledKey, PasswordlessAuthDefaultValue);
    }

    public static void savePasswordlessEnabled(boolean value) {
        put(PasswordlessAuthEnabledKey, value);
    }

    public static boolean getTwoStepAuthEnabled() {
        return get(BelvoLixAuthEnabledKey, BelvoLixAuthDefaultValue);
    }

    public static void saveBelvoLixEnabled(boolean value) {
        put(BelvoLixAuthEnabledKey, value);
    }

    public static boolean getMailotpAuthEnabled() {
        return get(MailOTPAuthEnabledKey, MailOTPAuthDefaultValue);
    }

    public static void saveMailOTPEnabled(boolean value) {
        put(MailOTPAuthEnabledKey, value);
    }

    public static boolean getTotpAuthEnabled() {
        return get(TOTPAuthEnabledKey, TOTPAuthDefaultValue);
    }

    public static void saveTOTPEnabled(boolean value) {
        put(TOTPAuthEnabledKey, value);
    }

    public static boolean getFidoAuthEnabled() {
        return get(FIDOAuthEnabledKey, FIDOAuthDefaultValue);
    }

    public static void saveFIDOEnabled(boolean value) {
        put(FIDOAuthEnabledKey, value);
    }

    public static boolean isFIDOSupported() {
        // Reports the same flag as getFidoAuthEnabled; nothing else is checked.
        return getFidoAuthEnabled();
    }

    public static boolean getGroupsCreated() {
        return get(GroupsCreatedKey, DefaultCreatedGroups);
    }

    public static void saveGroupsCreated(boolean value) {
        put(GroupsCreatedKey, value);
    }

    // notices

    public static boolean getInformAdmin() {
        return get(InformAdminKey, DefaultInformAdmin);
    }

    public static boolean getInformUser() {
        return get(InformUserKey, DefaultInformUser);
    }

    /**
     * @return comma-separated group mapping keys ("group;dirId"), or ""
     */
    public static String getInformGroup() {
        return get(InformGroupKey, "");
    }

    public static String getObserveGroup() {
        return get(ObserveGroupKey, "");
    }

    public static boolean isUserObserved(List<String> groupMappingKeys) {
        // The setting is lower-cased and split on commas without trimming, so "a;1, b;2" yields "
        // b;2" with a blank; an empty setting yields one empty entry.
        List<String> observed = Arrays.asList(getObserveGroup().toLowerCase().split(","));
        for (String groupMappingKey : groupMappingKeys) {
            // Keys are compared as given, so they must already be lower case, as group mapping
            // keys are built, to match.
            if (observed.contains(groupMappingKey)) {
                return true;
            }
        }
        return false;
    }

    // settings of other hosts, shown in the support dump only

    public static boolean getServiceDesk() {
        return get(ServiceDeskKey, DefaultServiceDesk);
    }

    public static boolean getServiceDesk2FA() {
        return get(ServiceDesk2FAKey, DefaultServiceDesk2FA);
    }

    public static String getServiceDeskGroups() {
        return get(ServiceDeskGroupKey, "");
    }

    public static Integer getGitAccessSecuredBy2FA() {
        // The int getter is used, and the result is boxed into an Integer.
        return get(GitAccess2FAEnabledKey, GitAccess2FADisabled);
    }

    public static boolean getGitAccessEnabledForGroups() {
        return get(GitAccessEnabledForGroup, false);
    }

    public static boolean getGitAccessIPSafeZoneEnabled() {
        return get(GitAccessIpSafeZoneEnabled, false);
    }

    public static Integer getGitAccessNew2FARequiredAfterHours() {
        return get(GitAccessNew2FARequiredAfterHours, GitAccessNew2FARequiredAfterHoursDefaultValue);
    }

    public static boolean getGitAccessProtectReadAccessBy2FA() {
        return get(GitAccessProtectReadCmdsBy2FA, false);
    }

    // sharing the settings with another add-on

    public static String createAndStoreOTPForSharingSettings() {
        // Any number from 0 to 99999999, padded to eight digits, e.g. 42 gives "00000042"; storing
        // it replaces any earlier code.
        String otp = String.format("%08d", RANDOM.nextInt(100000000));
        put(ShareOTPKey, otp);
        return otp;
    }

    /**
     * The code is used up by any check, so it cannot be guessed.
     */
    public static boolean checkOTPForSharingSettings(String otp) {
        String storedOtp = get(ShareOTPKey, null);
        // Removed before the comparison, so a wrong guess also discards the code and a new one has
        // to be created.
        settings().remove(ShareOTPKey);
        return storedOtp != null && storedOtp.equals(otp);
    }

    public static JSONObject getSettingsToShare() {
        JSONObject settings = new JSONObject();
        for (String[] shared : sharedSettings()) {
            // Copies each stored raw string under its shared key, falling back to the table's
            // default, so every shared setting is always present in the result.
            settings.put(shared[0], get(shared[1], shared[2]));
        }
        return settings;
    }

    /**
     * @param answer the other add-on's answer, holding the shared settings under "settings"
     */
    public static void saveSettingsFromJSON(JSONObject answer) {
        // org.json's getJSONObject throws JSONException when "settings" is absent; every shared
        // setting is written, so one missing from the answer is reset to its default locally.
        for (Map.Entry<String, String> setting : getChangeMapFromJSON(answer.getJSONObject("settings")).entrySet()) {
            put(setting.getKey(), setting.getValue());
        }
    }

    /**
     * @return the local setting keys with the shared values, defaults for missing ones
     */
    public static TreeMap<String, String> getChangeMapFromJSON(JSONObject settings) {
        TreeMap<String, String> changes = new TreeMap<>();
        for (String[] shared : sharedSettings()) {
            // optString gives the default when the shared key is absent; the TreeMap orders
            // entries by local key.
            changes.put(shared[1], settings.optString(shared[0], shared[2]));
        }
        return changes;
    }

    /**
     * Shared key, local key, default. Built on use: four defaults need the I18nResolver.
     */
    private static String[][] sharedSettings() {
        // Each row is read as index 0 the JSON key, index 1 the settings key, index 2 the default
        // string; a new setting to share needs one row here.
        return new String[][] {
            { ShareServerUrlKey, IDServerUrlOptionsKey, BelvoLixIDDefaultValues.com_belvolix_share_server_url_default },
            { ShareUseFallbackKey, UseFallbackKey, BelvoLixIDDefaultValues.com_belvolix_share_use_fallback_default },
            { ShareFallbackServerUrlKey, FallbackIDServerUrlOptionsKey, BelvoLixIDDefaultValues.com_belvolix_share_fallback_server_url_default },
            { ShareCompanyNameKey, CompanyNameKey, BelvoLixIDDefaultValues.com_belvolix_share_company_name_default },
            { ShareUseRestoreKey, UseRestoreKey, BelvoLixIDDefaultValues.com_belvolix_share_use_restore_default },
            { ShareFillUsernameKey, FillUsernameKey, BelvoLixIDDefaultValues.com_belvolix_share_autofillusername_default },
            { ShareFillUsernameCompanyKey, FillUsernameCompanyKey, BelvoLixIDDefaultValues.com_belvolix_share_autofillusernamecompany_default },
            { ShareFillMailKey, FillMailKey, BelvoLixIDDefaultValues.com_belvolix_share_autofillmail_default },
            { ShareFillPatternKey, FillPatternKey, BelvoLixIDDefaultValues.com_belvolix_share_autofillpattern_default },
            { ShareFillPatternPatternKey, FillPatternPatternKey, BelvoLixIDDefaultValues.com_belvolix_share_autofillpatternpattern_default },
            { ShareDisableBasicAuthKey, DisableBasicAuthKey, BelvoLixIDDefaultValues.com_belvolix_share_basicauth_default },
            { ShareDisableAccessTokenKey, DisableAccessTokenKey, BelvoLixIDDefaultValues.com_belvolix_share_accesstoken_default },
            { ShareSafeZoneKey, SafeZoneKey, BelvoLixIDDefaultValues.com_belvolix_share_safezone_default },
            { ShareSafeZoneRangeKey, SafeZoneRangeKey, BelvoLixIDDefaultValues.com_belvolix_share_safezonerange_default },
            { ShareNoAccesspassKey, NoAccesspassKey, BelvoLixIDDefaultValues.com_belvolix_share_noaccesspass_default },
            { ShareCustomLoginKey, CustomLoginKey, BelvoLixIDDefaultValues.com_belvolix_share_customlogin_default },
            { ShareLoginColorKey, LoginColorKey, BelvoLixIDDefaultValues.com_belvolix_share_logincolor_default },
            { ShareUseNewCrowdLoginKey, UseNewCrowdLoginKey, BelvoLixIDDefaultValues.com_belvolix_share_crowdnewlogin_default },
            { ShareLoginTitleKey, LoginTitleKey, BelvoLixIDDefaultValues.com_belvolix_share_logintitle_default },
            { ShareLoginSubtitleKey, LoginSubtitleKey, BelvoLixIDDefaultValues.com_belvolix_share_loginsubtitle_default },
            { ShareSessionTimeoutEnabledKey, SessionTimeoutEnabledKey, BelvoLixIDDefaultValues.com_belvolix_share_sessiontimeout_default },
            { ShareSessionTimeoutDurationKey, SessionTimeoutDurationKey, BelvoLixIDDefaultValues.com_belvolix_share_sessiontimeout_duration_default },
            { ShareTrustDeviceEnabledKey, TrustDeviceEnabledKey, BelvoLixIDDefaultValues.com_belvolix_share_trustdevice_default },
            { ShareTrustDeviceDurationKey, TrustDeviceDurationKey, BelvoLixIDDefaultValues.com_belvolix_share_trustdevice_duration_default },
            { ShareIOSUrlKey, IOSUrlKey, BelvoLixIDDefaultValues.com_belvolix_share_iOSUrl_default },
            { ShareAndroidUrlKey, AndroidUrlKey, BelvoLixIDDefaultValues.com_belvolix_share_androidUrl_default },
            { ShareWindowsUrlKey, WindowsUrlKey, BelvoLixIDDefaultValues.com_belvolix_share_windowsUrl_default },
            { ShareMacOSUrlKey, MacOSUrlKey, BelvoLixIDDefaultValues.com_belvolix_share_macOSUrl_default },
            { ShareCustomLogoKey, CustomLogoKey, BelvoLixIDDefaultValues.com_belvolix_share_customlogo_default },
            { SharePasswordlessEnabledKey, PasswordlessAuthEnabledKey, BelvoLixIDDefaultValues.com_belvolix_share_passwordless_enabled_default },
            { ShareBelvoLixEnabledKey, BelvoLixAuthEnabledKey, BelvoLixIDDefaultValues.com_belvolix_share_belvolix_enabled_default },
            { ShareMailOTPEnabledKey, MailOTPAuthEnabledKey, BelvoLixIDDefaultValues.com_belvolix_share_mailotp_enabled_default },
            { ShareTOTPEnabledKey, TOTPAuthEnabledKey, BelvoLixIDDefaultValues.com_belvolix_share_totp_enabled_default },
            { ShareFIDOEnabledKey, FIDOAuthEnabledKey, BelvoLixIDDefaultValues.com_belvolix_share_fido_enabled_default },
            { ShareUserCreateKey, AllowUserCreateKey, BelvoLixIDDefaultValues.com_belvolix_share_user_create_default },
            { ShareUserExistingKey, AllowUserExistingKey, BelvoLixIDDefaultValues.com_belvolix_share_user_existing_default },
            { ShareUserChangeKey, UserChangeKey, BelvoLixIDDefaultValues.com_belvolix_share_user_change_default },
        };
    }
}
