/*
 * Keeps the plug-in's per-user and per-group authentication data in Active Objects tables, fetched
 * through ao() on every call. User rows have a primary key built by userMappingKey from the user
 * key and directory ID. Writers go through getOrCreate, then set their columns and save; readers
 * return null or defaults when no row exists. The login-options row is shared by the
 * activated-method flags, the method to activate and the last method used, and each writer changes
 * only its own columns. Group settings are stored as their string form and rebuilt with the
 * settings constructor, while trust-device tokens have their own table and are filtered by age
 * when read.
 */
package com.belvolix.atlassian.common.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.AuthIsAllowed;

/**
 * The Active Objects store of BelvoLix IDs, per-user 2FA state and group 2FA settings, for hosts
 * that keep no attributes. User rows are keyed "userKey:dirId", group rows "name;dirId" with the
 * name lower-cased and blanks written as "___".
 */
public class BelvoLixIDUsersActiveObject {

	/**
	 * One generator shared by every call of createTrustDeviceToken.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The service is looked up on each call, so the class holds no reference to it.
	 */
	private static ActiveObjects ao() {
		return BelvoLixIDAOWrapper.getActiveObjects();
	}

	/**
	 * Example: user key "u1" in directory 10000 gives "u1:10000". The directory ID comes last,
	 * which is why duplicateResult splits at the last colon.
	 */
	private static String userMappingKey(String userKey, long dirId) {
		return userKey + ":" + dirId;
	}

	/**
	 * Reads the row by primary key and creates one, with keyColumn set to the key, only when none
	 * exists. Nothing is saved here, so callers set their columns and then call save().
	 */
	private static <T extends RawEntity<String>> T getOrCreate(Class<T> type, String keyColumn, String key) {
		T row = ao().get(type, key);
		return row != null ? row : ao().create(type, new DBParam(keyColumn, key));
	}

	/**
	 * Null when the user has no login-options row. The getters built on it then return null or,
	 * for the activated flags, all false.
	 */
	private static BelvoLixIDCLoginOptions loginOptions(String userKey, long dirId) {
		return ao().get(BelvoLixIDCLoginOptions.class, userMappingKey(userKey, dirId));
	}

	/**
	 * Mapping keys of the users whose ID list holds the ID (case ignored).
	 */
	private static List<String> owners(String belvoLixId) {
		// The query below puts wildcards on both sides of the ID, so it is only a coarse filter: a
		// stored list with the entry "xab" also matches the ID "ab".
		String id = belvoLixId.trim().toLowerCase();
		List<String> result = new ArrayList<>();
		for (BelvoLixIDCUsers user : ao().find(BelvoLixIDCUsers.class, "LOWER(BELVO_LIX_ID) LIKE ?", "%" + id + "%")) {
			// The exact check on the split list drops such substring hits, so a row is kept only
			// when the whole ID is one of its entries. The user name column holds the mapping key.
			if (Arrays.asList(BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(user.getBelvoLixId())).contains(id)) {
				result.add(user.getUserName());
			}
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
		// Which owner comes first follows the order of the find result.
		String mappingKey = owners.get(0);
		// Cutting at the last colon removes ":dirId" and keeps a user key that itself holds a
		// colon whole: "a:b:7" gives "a:b". The data accessor then turns that key into a user
		// name.
		return new Object[]{Boolean.TRUE, BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUsernameForUserKey(mappingKey.substring(0, mappingKey.lastIndexOf(':')))};
	}

	public static Object[] checkDuplicates(String belvoLixId, String userKey, long dirId) {
		List<String> owners = owners(belvoLixId);
		// Removes the caller's own row so that their own ID is not reported as a duplicate. The
		// mapping key is a primary key, so it appears at most once.
		owners.remove(userMappingKey(userKey, dirId));
		return duplicateResult(owners);
	}

	public static Object[] checkDuplicates(String belvoLixId) {
		return duplicateResult(owners(belvoLixId));
	}

	public static String getMappingKeyForBelvoLixId(String belvoLixId) {
		List<String> owners = owners(belvoLixId);
		return owners.isEmpty() ? null : owners.get(0);
	}

	/**
	 * Null when the user has no (or an empty) ID string.
	 */
	public static String getBelvoLixIdStringForApplicationUserKey(String userKey, long dirId) {
		BelvoLixIDCUsers user = ao().get(BelvoLixIDCUsers.class, userMappingKey(userKey, dirId));
		String ids = user == null ? null : user.getBelvoLixId();
		// An empty stored string is reported the same way as a missing row.
		return ids == null || ids.isEmpty() ? null : ids;
	}

	public static void saveBelvoLixIDForUserKey(String userKey, long dirId, String belvoLixIds) {
		// Overwrites the whole stored ID string, so adding one ID means passing the full list.
		BelvoLixIDCUsers user = getOrCreate(BelvoLixIDCUsers.class, "UserName", userMappingKey(userKey, dirId));
		user.setBelvoLixId(belvoLixIds);
		user.save();
	}

	public static Map<String, String[]> getBelvoLixIdUserMappings(List<User> users) {
		Map<String, String[]> result = new HashMap<>();
		for (User user : users) {
			// Each user's key is resolved from the name through the data accessor. The map key
			// pairs it with the user's directory, matching the row keys used above.
			String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
			result.put(userMappingKey(userKey, user.getDirectoryId()), BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId())));
		}
		return result;
	}

	/**
	 * Converts the legacy per-method group tables into 2FA settings for groups that have none yet.
	 * Only "activate" rows count: a group whose legacy rows are all off has the default settings.
	 */
	public static void checkDataIntegrityInvoked() {
		// Keyed by legacy group name. computeIfAbsent merges the five tables, so a group active in
		// both the TOTP and FIDO tables ends up with one settings object that allows both.
		HashMap<String, BelvoLixID2FASettings> converted = new HashMap<>();
		for (BelvoLixPwdlessG group : ao().find(BelvoLixPwdlessG.class, "VALUE = ?", "activate")) {
			converted.computeIfAbsent(group.getGroupName(), key -> new BelvoLixID2FASettings()).setPasswordlessAllowed(AuthIsAllowed);
		}
		for (BelvoLixTwoStepG group : ao().find(BelvoLixTwoStepG.class, "VALUE = ?", "activate")) {
			converted.computeIfAbsent(group.getGroupName(), key -> new BelvoLixID2FASettings()).setTwoStepAllowed(AuthIsAllowed);
		}
		for (BelvoLixMailOTPG group : ao().find(BelvoLixMailOTPG.class, "VALUE = ?", "activate")) {
			converted.computeIfAbsent(group.getGroupName(), key -> new BelvoLixID2FASettings()).setMailOtpAllowed(AuthIsAllowed);
		}
		for (BelvoLixTOTPG group : ao().find(BelvoLixTOTPG.class, "VALUE = ?", "activate")) {
			converted.computeIfAbsent(group.getGroupName(), key -> new BelvoLixID2FASettings()).setTotpAllowed(AuthIsAllowed);
		}
		for (BelvoLixFIDOG group : ao().find(BelvoLixFIDOG.class, "VALUE = ?", "activate")) {
			converted.computeIfAbsent(group.getGroupName(), key -> new BelvoLixID2FASettings()).setFidoAllowed(AuthIsAllowed);
		}
		// Groups that already have a settings row are dropped, so existing settings are not
		// overwritten. A second run finds the rows saved by the first and saves nothing new for
		// those groups.
		converted.keySet().removeIf(key -> ao().get(BelvoLixIDGroup.class, key) != null);
		save2FAGroupMappings(converted);
	}

	public static TreeMap<String, String> getIPMappings() {
		TreeMap<String, String> result = new TreeMap<>();
		// Rows without an IP are skipped, and the TreeMap orders the result by mapping key.
		for (BelvoLixIDCIPs ip : ao().find(BelvoLixIDCIPs.class, "IP IS NOT NULL")) {
			result.put(ip.getUserName(), ip.getIP());
		}
		return result;
	}

	/**
	 * Overwrites any earlier address, so each user mapping holds one IP.
	 */
	public static void addIPToMapping(String userKey, long dirId, String ipAddress) {
		BelvoLixIDCIPs ip = getOrCreate(BelvoLixIDCIPs.class, "UserName", userMappingKey(userKey, dirId));
		ip.setIP(ipAddress);
		ip.save();
	}

	/**
	 * Never null: a user without a row has nothing activated.
	 */
	public static BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(String userKey, long dirId) {
		BelvoLixID2FAActivatedSettings settings = new BelvoLixID2FAActivatedSettings();
		BelvoLixIDCLoginOptions options = loginOptions(userKey, dirId);
		if (options != null) {
			// Boolean.TRUE.equals turns a null column into false, as happens in a row created by
			// another writer that never set these flags.
			settings.setTwoStepActive(Boolean.TRUE.equals(options.getBelvoLixIDActive()));
			settings.setMailOtpActive(Boolean.TRUE.equals(options.getMailOTPActive()));
			settings.setTotpActive(Boolean.TRUE.equals(options.getTOTPActive()));
			settings.setFidoActive(Boolean.TRUE.equals(options.getFIDOActive()));
		}
		return settings;
	}

	public static void save2FAActivatedSettingsForUserKey(String userKey, long dirId, BelvoLixID2FAActivatedSettings settings) {
		// All four flags are written together, and the row's other login-option columns are left
		// as they were.
		BelvoLixIDCLoginOptions options = getOrCreate(BelvoLixIDCLoginOptions.class, "UserName", userMappingKey(userKey, dirId));
		options.setBelvoLixIDActive(settings.isTwoStepActive());
		options.setMailOTPActive(settings.isMailOtpActive());
		options.setTOTPActive(settings.isTotpActive());
		options.setFIDOActive(settings.isFidoActive());
		options.save();
	}

	/**
	 * Always one entry under the normalised group key; a group without settings gets the default
	 * (password only).
	 */
	public static HashMap<String, BelvoLixID2FASettings> get2FAGroupMappingsForGroup(String groupName, long dirId) {
		// Example: "Two Factor" in directory 3 becomes "two___factor;3", with each space replaced
		// by three underscores. Keys passed to save2FAGroupMappings must have this same form.
		String key = groupName.toLowerCase().replace(" ", "___") + ";" + dirId;
		BelvoLixIDGroup group = ao().get(BelvoLixIDGroup.class, key);
		HashMap<String, BelvoLixID2FASettings> result = new HashMap<>();
		// A null value column is treated like a missing row.
		result.put(key, group == null || group.getValue() == null ? new BelvoLixID2FASettings() : new BelvoLixID2FASettings(group.getValue()));
		return result;
	}

	public static void save2FAGroupMappings(HashMap<String, BelvoLixID2FASettings> groupMappings) {
		for (Map.Entry<String, BelvoLixID2FASettings> entry : groupMappings.entrySet()) {
			// Map keys are used as primary keys exactly as given, without the normalising done in
			// get2FAGroupMappingsForGroup, so they must already be in that form.
			BelvoLixIDGroup group = getOrCreate(BelvoLixIDGroup.class, "GroupName", entry.getKey());
			// Stores the settings as their toString form, which the settings String constructor
			// reads back on load.
			group.setValue(entry.getValue().toString());
			group.save();
		}
	}

	/**
	 * The groups whose settings allow a second method ("01" in the string), as the directories
	 * select them.
	 */
	public static HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() {
		HashMap<String, BelvoLixID2FASettings> result = new HashMap<>();
		for (BelvoLixIDGroup group : ao().find(BelvoLixIDGroup.class, "VALUE LIKE ?", "%01%")) {
			// The group name column holds the whole group key, so the map keys keep their ";dirId"
			// suffix.
			result.put(group.getGroupName(), new BelvoLixID2FASettings(group.getValue()));
		}
		return result;
	}

	public static String getMethodToActivate(String userKey, long dirId) {
		BelvoLixIDCLoginOptions options = loginOptions(userKey, dirId);
		return options == null ? null : options.getMethodToActivate();
	}

	public static void saveMethodToActivate(String userKey, long dirId, String method) {
		// A newly created row leaves the activated flags unset, and they read back as false.
		BelvoLixIDCLoginOptions options = getOrCreate(BelvoLixIDCLoginOptions.class, "UserName", userMappingKey(userKey, dirId));
		options.setMethodToActivate(method);
		options.save();
	}

	public static String getLastMethodUsed(String userKey, long dirId) {
		BelvoLixIDCLoginOptions options = loginOptions(userKey, dirId);
		return options == null ? null : options.getLastMethodUsed();
	}

	public static void saveLastMethodUsed(String userKey, long dirId, String method) {
		BelvoLixIDCLoginOptions options = getOrCreate(BelvoLixIDCLoginOptions.class, "UserName", userMappingKey(userKey, dirId));
		options.setLastMethodUsed(method);
		options.save();
	}

	public static BelvoLixIDTrustDeviceToken createTrustDeviceToken(String userKey, long dirId, String userAgent) {
		// 32 random bytes become a 64-character hex token, which is also the row's primary key.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		// Creation is the current time in milliseconds, which getAllTrustDeviceTokens compares
		// against the trust duration.
		BelvoLixIDTrustDeviceToken token = new BelvoLixIDTrustDeviceToken(HexFormat.of().formatHex(bytes), userAgent, System.currentTimeMillis());
		ao().create(BelvoLixIDCTrustDeviceTokens.class, new DBParam("ID", token.getToken()), new DBParam("USER_NAME", userMappingKey(userKey, dirId)),
				new DBParam("USER_AGENT", token.getUserAgent()), new DBParam("CREATION", token.getCreation()));
		return token;
	}

	public static void removeTrustDeviceToken(String userKey, long dirId, BelvoLixIDTrustDeviceToken token) {
		// Both the token and the user must match, so a token value passed with a different user's
		// key deletes nothing.
		ao().delete(ao().find(BelvoLixIDCTrustDeviceTokens.class, "ID = ? AND USER_NAME = ?", token.getToken(), userMappingKey(userKey, dirId)));
	}

	public static void removeAllTrustDeviceTokens(String userKey, long dirId) {
		// Removes expired and unexpired tokens alike.
		ao().delete(ao().find(BelvoLixIDCTrustDeviceTokens.class, "USER_NAME = ?", userMappingKey(userKey, dirId)));
	}

	/**
	 * The tokens of the user that are younger than the trust duration (days).
	 */
	public static List<BelvoLixIDTrustDeviceToken> getAllTrustDeviceTokens(String userKey, long dirId) {
		// Example: a duration of 30 days puts the cut-off 2,592,000,000 ms before now. The strict
		// greater-than drops a token created exactly at the cut-off. Expired rows are skipped here
		// but not deleted.
		long oldestCreation = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration());
		List<BelvoLixIDTrustDeviceToken> result = new ArrayList<>();
		for (BelvoLixIDCTrustDeviceTokens row : ao().find(BelvoLixIDCTrustDeviceTokens.class, "USER_NAME = ? AND CREATION > ?", userMappingKey(userKey, dirId), oldestCreation)) {
			result.add(new BelvoLixIDTrustDeviceToken(row.getId(), row.getUserAgent(), row.getCreation()));
		}
		return result;
	}

	/**
	 * The unexpired token with this value and user agent ("|" read as "_"), or null.
	 */
	public static BelvoLixIDTrustDeviceToken getTrustDeviceToken(String userKey, long dirId, String token, String userAgent) {
		// The comparison uses the agent after this replacement, so a stored agent must hold "_"
		// wherever the request had "|".
		String agent = userAgent.replace('|', '_');
		for (BelvoLixIDTrustDeviceToken stored : getAllTrustDeviceTokens(userKey, dirId)) {
			// Expired tokens never reach this check, because the list comes from
			// getAllTrustDeviceTokens.
			if (stored.getToken().equals(token) && stored.getUserAgent().equals(agent)) {
				return stored;
			}
		}
		return null;
	}
}
