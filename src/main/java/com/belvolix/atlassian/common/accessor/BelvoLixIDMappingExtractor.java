/*
 * Reads and writes the plug-in's per-user and per-group data as attributes in the host's user
 * directories, going through a DirectoryWrapper chosen per directory. Users carry their ID string,
 * their 2FA activation settings, the method to activate, the last method used and a set of
 * trust-device tokens; groups carry serialised 2FA settings and older single-method keys. Lookups
 * by ID and the bulk deletes visit every directory the data accessor returns, while per-user and
 * per-group calls address one directory by its id. Wrappers are built anew on each call, so no
 * state is held between calls apart from the random source.
 */
package com.belvolix.atlassian.common.accessor;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.directories.CrowdClientDirectoryWrapper;
import com.belvolix.atlassian.common.accessor.directories.DirectoryWrapper;
import com.belvolix.atlassian.common.accessor.directories.InternalDirectoryWrapper;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.*;

/**
 * Keeps BelvoLix IDs, per-user 2FA state and group 2FA settings as user and group attributes of the
 * host's directories. User mapping keys are "userKey:dirId", group mapping keys "name;dirId" with
 * the name lower-cased and blanks written as "___".
 */
public class BelvoLixIDMappingExtractor {

    /**
     * Logs directory or user errors that are skipped so a loop can go on.
     */
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDMappingExtractor.class);

    /**
     * User attribute key under which the ID string is kept.
     */
    private static final String BELVOLIXIDVALUEKEY = "secsignid";

    /**
     * Source of the 32 random bytes of each trust-device token.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * A remote Crowd directory carries the server url its CrowdClient is built from; every other
     * directory is reached through the host's directory manager.
     */
    private static DirectoryWrapper wrap(Directory directory) {
        // A new wrapper is made on each call, so nothing about a directory is cached here.
        if (directory.getValue("crowd.server.url") != null) {
            return new CrowdClientDirectoryWrapper(directory);
        }
        return new InternalDirectoryWrapper(directory);
    }

    private static DirectoryWrapper wrap(long dirId) throws OperationFailedException, DirectoryNotFoundException {
        // The data accessor may throw DirectoryNotFoundException for an unknown id, which callers
        // pass on or log.
        return wrap(BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getDirectory(dirId));
    }

    private static List<DirectoryWrapper> wrapAll() {
        List<DirectoryWrapper> result = new ArrayList<>();
        // Keeps the order in which the data accessor lists the directories, and that order decides
        // which owner counts as first.
        for (Directory directory : BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getAllDirectories()) {
            result.add(wrap(directory));
        }
        return result;
    }

    private static String groupKey(String groupName, long dirId) {
        // Example: "Jira Admins" in directory 10000 gives "jira___admins;10000".
        return groupName.toLowerCase().replace(" ", "___") + ";" + dirId;
    }

    private static String userKeyOf(String mappingKey) {
        // Cuts at the last colon, so "JIRAUSER10100:1" gives "JIRAUSER10100"; a key without a
        // colon makes substring throw StringIndexOutOfBoundsException.
        return mappingKey.substring(0, mappingKey.lastIndexOf(':'));
    }

    /**
     * Mapping keys of all users, in all active directories, whose stored ID string equals the ID.
     * A user holding several IDs ("a,b") is not found.
     */
    private static List<String> owners(String belvoLixId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        List<String> result = new ArrayList<>();
        for (DirectoryWrapper wrapper : wrapAll()) {
            // Results of all directories are joined, so the same ID in two directories gives two
            // entries.
            result.addAll(wrapper.findUsersWithAttributeMatchesValue(BELVOLIXIDVALUEKEY, belvoLixId));
        }
        return result;
    }

    /**
     * {FALSE} when there is no owner, else {TRUE, user name of the first owner}.
     */
    private static Object[] duplicateResult(List<String> owners) {
        if (owners.isEmpty()) {
            return new Object[]{Boolean.FALSE};
        }
        // The user name is looked up from the user key of the first owner only; further owners are
        // not reported.
        return new Object[]{Boolean.TRUE, BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUsernameForUserKey(userKeyOf(owners.get(0)))};
    }

    public static Object[] checkDuplicates(String belvoLixId, long dirId, String userKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        List<String> owners = owners(belvoLixId);
        // List.remove drops only the first key equal to the caller's own "userKey:dirId", so users
        // are not counted as duplicates of themselves.
        owners.remove(userKey + ":" + dirId);
        return duplicateResult(owners);
    }

    public static Object[] checkDuplicates(String belvoLixId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        return duplicateResult(owners(belvoLixId));
    }

    public static String getMappingKeyForBelvoLixId(String belvoLixId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        List<String> owners = owners(belvoLixId);
        // With several owners the first in directory order wins.
        return owners.isEmpty() ? null : owners.get(0);
    }

    public static String getBelvoLixIdStringForApplicationUserKey(String userKey, long dirId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        return wrap(dirId).getUserAttribute(userKey, BELVOLIXIDVALUEKEY);
    }

    public static void saveBelvoLixIDForUserKey(String userKey, long dirId, String belvoLixIds) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryPermissionException, UserNotFoundException, DirectoryNotFoundException {
        // Replaces the whole stored string, so adding one ID means saving the full list again.
        wrap(dirId).storeUserAttributeForKey(userKey, BELVOLIXIDVALUEKEY, belvoLixIds);
    }

    public static Map<String, String[]> getBelvoLixIDMappingsForUsers(List<User> users) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        Map<String, String[]> result = new HashMap<>();
        for (User user : users) {
            // Each user's key is looked up by name, and the result is keyed "userKey:dirId".
            String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
            try {
                result.put(userKey + ":" + user.getDirectoryId(), BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(wrap(user.getDirectoryId()).getUserAttribute(userKey, BELVOLIXIDVALUEKEY)));
            } catch (DirectoryNotFoundException e) {
                // Only a missing directory is skipped per user; any other exception ends the whole
                // call.
                logger.error("DirectoryNotFoundException on getBelvoLixIDMappingsForUsers for dir " + user.getDirectoryId());
            }
        }
        return result;
    }

    public static BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(String userKey, long dirId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        String value = wrap(dirId).getUserAttribute(userKey, ACTIVATEDSETTINGSVALUEKEY);
        // No stored value gives a fresh settings object, so callers never receive null here.
        return value == null ? new BelvoLixID2FAActivatedSettings() : new BelvoLixID2FAActivatedSettings(value);
    }

    public static void save2FAActivatedSettingsForUserKey(String userKey, long dirId, BelvoLixID2FAActivatedSettings settings) throws DirectoryPermissionException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        // Stored as toString and read back through the String constructor, so both must keep the
        // same format.
        wrap(dirId).storeUserAttributeForKey(userKey, ACTIVATEDSETTINGSVALUEKEY, settings.toString());
    }

    private static String groupAttribute(String groupName, long dirId, String key) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        try {
            // Reading in an unknown directory gives null, which callers treat as no stored value.
            return wrap(dirId).getGroupAttribute(groupName, key);
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on reading group " + groupName + " in dir " + dirId);
            return null;
        }
    }

    /**
     * Always one entry under the normalised group key; a group without settings gets the default
     * (password only).
     */
    public static HashMap<String, BelvoLixID2FASettings> get2FAGroupMappingsForGroup(String groupName, long dirId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        String value = groupAttribute(groupName, dirId, TWOFASETTINGSVALUEKEY);
        HashMap<String, BelvoLixID2FASettings> result = new HashMap<>();
        result.put(groupKey(groupName, dirId), value == null ? new BelvoLixID2FASettings() : new BelvoLixID2FASettings(value));
        return result;
    }

    public static void save2FAGroupMappings(HashMap<String, BelvoLixID2FASettings> groupMappings) throws OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, ApplicationPermissionException, InvalidAuthenticationException {
        for (Map.Entry<String, BelvoLixID2FASettings> entry : groupMappings.entrySet()) {
            // The mapping key is split back into directory id and group name, so it must have the
            // "name;dirId" form.
            wrap(BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(entry.getKey()))
                    .storeGroupAttributeForKey(BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(entry.getKey()), TWOFASETTINGSVALUEKEY, entry.getValue().toString());
        }
    }

    public static HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        HashMap<String, BelvoLixID2FASettings> result = new HashMap<>();
        for (DirectoryWrapper wrapper : wrapAll()) {
            try {
                // Entries of all directories go into one map; a directory that cannot be found is
                // logged and skipped.
                result.putAll(wrapper.getGroupMappingsWithOptions());
            } catch (DirectoryNotFoundException e) {
                logger.error("DirectoryNotFoundException on getGroupMappingsWithOptions for dir " + wrapper.getDirectoryId());
            }
        }
        return result;
    }

    public static String getMethodToActivate(String userKey, long dirId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        return wrap(dirId).getUserAttribute(userKey, ACTIVEMETHODVALUEKEY);
    }

    public static void saveMethodToActivate(String userKey, long dirId, String method) throws OperationFailedException, DirectoryPermissionException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        wrap(dirId).storeUserAttributeForKey(userKey, ACTIVEMETHODVALUEKEY, method);
    }

    public static String getLastMethodUsed(String userKey, long dirId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        return wrap(dirId).getUserAttribute(userKey, LASTMETHODUSEDVALUEKEY);
    }

    public static void saveLastMethodUsed(String userKey, long dirId, String method) throws OperationFailedException, DirectoryPermissionException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        wrap(dirId).storeUserAttributeForKey(userKey, LASTMETHODUSEDVALUEKEY, method);
    }

    private static Set<String> tokenValues(DirectoryWrapper wrapper, String userKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Copies into a new set, so callers can change it freely; a missing attribute gives an
        // empty set.
        Set<String> values = wrapper.getUserAttributeSet(userKey, TRUSTDEVICETOKEN);
        return values == null ? new HashSet<>() : new HashSet<>(values);
    }

    public static BelvoLixIDTrustDeviceToken createTrustDeviceToken(String userKey, long dirId, String userAgent) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes give 64 hex characters; the creation time is now in milliseconds.
        BelvoLixIDTrustDeviceToken token = new BelvoLixIDTrustDeviceToken(HexFormat.of().formatHex(bytes), userAgent, System.currentTimeMillis());

        DirectoryWrapper wrapper = wrap(dirId);
        Set<String> values = tokenValues(wrapper, userKey);
        values.add(token.getSerializableString());
        // The whole set is written back, the old tokens together with the new one.
        wrapper.storeUserAttributeSetForKey(userKey, TRUSTDEVICETOKEN, values);
        return token;
    }

    public static void removeTrustDeviceToken(String userKey, long dirId, BelvoLixIDTrustDeviceToken token) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException {
        DirectoryWrapper wrapper = wrap(dirId);
        Set<String> values = tokenValues(wrapper, userKey);
        // Matches the serialised string exactly, so the token must be the one stored, with the
        // same agent and creation time.
        values.remove(token.getSerializableString());
        wrapper.storeUserAttributeSetForKey(userKey, TRUSTDEVICETOKEN, values);
    }

    public static void removeAllTrustDeviceTokens(String userKey, long dirId) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException {
        // Drops the whole attribute rather than writing an empty set.
        wrap(dirId).removeUserAttribute(userKey, TRUSTDEVICETOKEN);
    }

    /**
     * The readable tokens of the user that are younger than the trust duration (days).
     */
    public static List<BelvoLixIDTrustDeviceToken> getAllTrustDeviceTokens(String userKey, long dirId) throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        List<BelvoLixIDTrustDeviceToken> result = new ArrayList<>();
        // Example: with a duration of 30 days, the limit is now minus 2,592,000,000 ms; a token
        // created exactly at the limit is excluded, as the test is strict.
        long oldestCreation = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration());
        for (String value : tokenValues(wrap(dirId), userKey)) {
            BelvoLixIDTrustDeviceToken token = BelvoLixIDTrustDeviceToken.createFromSerializableString(value);
            // Expired or unreadable tokens are only left out of the result; they stay stored until
            // removed.
            if (token != null && token.getCreation() > oldestCreation) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * The unexpired token with this value and user agent ("|" read as "_"), or null.
     */
    public static BelvoLixIDTrustDeviceToken getTrustDeviceToken(String userKey, long dirId, String token, String userAgent) throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException, DirectoryPermissionException {
        // The incoming agent is compared with '|' replaced by '_', so "a|b" matches a stored
        // "a_b"; token and agent must match exactly.
        String agent = userAgent.replace('|', '_');
        for (BelvoLixIDTrustDeviceToken stored : getAllTrustDeviceTokens(userKey, dirId)) {
            if (stored.getToken().equals(token) && stored.getUserAgent().equals(agent)) {
                return stored;
            }
        }
        return null;
    }

    public static void deleteLocalMappings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        for (DirectoryWrapper wrapper : wrapAll()) {
            try {
                // Only the ID attribute is removed; 2FA data stays, and a failing directory is
                // logged while the others are still cleared.
                wrapper.deleteAllUserAttributesWithKey(BELVOLIXIDVALUEKEY);
            } catch (DirectoryNotFoundException | UserNotFoundException e) {
                logger.error(e.getClass().getSimpleName() + " on deleteLocalMappings for dir " + wrapper.getDirectoryId());
            }
        }
    }

    public static void deleteAllUser2FASettings() throws DirectoryPermissionException, OperationFailedException, UserNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        for (DirectoryWrapper wrapper : wrapAll()) {
            // Unlike deleteLocalMappings, the first exception ends the loop and leaves later
            // directories untouched.
            wrapper.deleteAllUser2FASettings();
        }
    }

    public static void deleteAllGroup2FASettings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException, GroupNotFoundException {
        for (DirectoryWrapper wrapper : wrapAll()) {
            // Same as above: the first exception stops the remaining directories.
            wrapper.deleteAllGroup2FASettings();
        }
    }

    public static void deleteAllOldGroup2FASettings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        for (DirectoryWrapper wrapper : wrapAll()) {
            // The six older single-method group keys; a failure on one key is logged and the next
            // key is still tried.
            for (String key : new String[]{PASSWORDALLOWEDVALUEKEY, PASSWORDLESSVALUEKEY, TWOSTEPVALUEKEY, MAILOTPVALUEKEY, TOTPVALUEKEY, FIDOVALUEKEY}) {
                try {
                    wrapper.deleteAllGroupAttributesWithKey(key);
                } catch (GroupNotFoundException | DirectoryNotFoundException e) {
                    logger.error(e.getClass().getSimpleName() + " on deleteAllOldGroup2FASettings for dir " + wrapper.getDirectoryId());
                }
            }
        }
    }

    public static void resetAllFIDO() throws DirectoryNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        for (DirectoryWrapper wrapper : wrapAll()) {
            // For each user the wrapper reports as having FIDO active, only the FIDO flag is
            // cleared and the other activation flags are kept, since the whole settings are read
            // and written back.
            for (String mappingKey : wrapper.getActivatedFIDOMappings()) {
                String userKey = userKeyOf(mappingKey);
                try {
                    BelvoLixID2FAActivatedSettings settings = get2FAActivatedSettingsFromUserKey(userKey, wrapper.getDirectoryId());
                    settings.setFidoActive(false);
                    save2FAActivatedSettingsForUserKey(userKey, wrapper.getDirectoryId(), settings);
                } catch (DirectoryPermissionException | UserNotFoundException e) {
                    logger.error(e.getClass().getSimpleName() + " on resetAllFIDO for " + mappingKey);
                }
            }
        }
    }

    @Deprecated
    public static boolean getMailOTPActiveForUserKey(String userKey, long dirId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        // parseBoolean of a missing value gives false, so a user without the attribute counts as
        // inactive.
        return Boolean.parseBoolean(wrap(dirId).getUserAttribute(userKey, MAILOTPACTIVEVALUEKEY));
    }

    @Deprecated
    public static boolean getTOTPActiveForUserKey(String userKey, long dirId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
        return Boolean.parseBoolean(wrap(dirId).getUserAttribute(userKey, TOTPACTIVEVALUEKEY));
    }

    /**
     * One entry under the normalised group key: the legacy value, "deactivate" when absent.
     */
    private static HashMap<String, String> legacyGroupMapping(String groupName, long dirId, String key) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        String value = groupAttribute(groupName, dirId, key);
        HashMap<String, String> result = new HashMap<>();
        // "deactivate" stands for a group with no stored value, so callers always get one entry.
        result.put(groupKey(groupName, dirId), value == null ? "deactivate" : value);
        return result;
    }

    @Deprecated
    public static HashMap<String, String> getPasswordlessMappingsForGroup(String groupName, long dirId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return legacyGroupMapping(groupName, dirId, PASSWORDLESSVALUEKEY);
    }

    @Deprecated
    public static HashMap<String, String> getTwoStepMappingsForGroup(String groupName, long dirId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return legacyGroupMapping(groupName, dirId, TWOSTEPVALUEKEY);
    }

    @Deprecated
    public static HashMap<String, String> getMailOTPMappingsForGroup(String groupName, long dirId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return legacyGroupMapping(groupName, dirId, MAILOTPVALUEKEY);
    }

    @Deprecated
    public static HashMap<String, String> getTOTPMappingsForGroup(String groupName, long dirId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return legacyGroupMapping(groupName, dirId, TOTPVALUEKEY);
    }
}
