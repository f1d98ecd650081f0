/*
 * Provides an abstract accessor that each host subclass extends to supply user, group, login,
 * audit and mail operations. Its final methods send every storage call to one of two static
 * stores, the mapping extractor or the active-object store. The store is chosen by
 * getApplication() and the synchronisation flags, which are read again on each call rather than
 * cached. It also merges group 2FA settings into per-user settings, adds a live device check over
 * REST to activated settings, and builds localised notification mail bodies. The only instance
 * state is a list of created user keys.
 */
package com.belvolix.atlassian.common.interfaces;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.PermissionException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManagerException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.service.client.CrowdClient;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDMappingExtractor;
import com.belvolix.atlassian.common.ao.BelvoLixIDUsersActiveObject;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract base holds the storage routing shared by all host applications. Subclasses supply
 * the host-specific user, group, directory, mail and audit operations through the abstract
 * methods. Most final methods pick one of two stores. The mapping extractor is used when
 * synchronisation is on or the host is "Crowd"; otherwise the active-object store is used.
 */
public abstract class BelvoLixIDDataAccessor {

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDDataAccessor.class);

    /**
     * Duplicate check for idToAdd, scoped by directory and user key. The two stores take the same
     * arguments in different orders: (id, dirid, userKey) for the extractor and (id, userKey,
     * dirid) for the active-object store, so keep each call matched to its own signature when
     * editing. The array is returned exactly as the chosen store built it.
     */
    public final Object[] checkDuplicatesWithUserKey(String idToAdd, long dirid, String userKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {

        Object[] duplicateTest = null;
        // getApplication() is evaluated only when isSynchronizable() is false, and equals is then
        // called on its result. A subclass that returns null from getApplication() therefore
        // throws a NullPointerException here and in every other routed method.
        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            duplicateTest = BelvoLixIDMappingExtractor.checkDuplicates(idToAdd, dirid, userKey);
        }else{
            duplicateTest = BelvoLixIDUsersActiveObject.checkDuplicates(idToAdd, userKey, dirid);
        }
        return duplicateTest;
    }

    /**
     * Unscoped duplicate check for a BelvoLixID across all mappings. It uses the same store routing
     * as the user-key variant.
     */
    public final Object[] checkDuplicates(String idToAdd) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {

        Object[] duplicateTest = null;
        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            duplicateTest = BelvoLixIDMappingExtractor.checkDuplicates(idToAdd);
        }else{
            duplicateTest = BelvoLixIDUsersActiveObject.checkDuplicates(idToAdd);
        }
        return duplicateTest;
    }

    /**
     * Passes the whole map unchanged to the chosen store. Any exception from the store propagates
     * to the caller, and nothing else is written by this method.
     */
    public final void save2FAGroupMappings(HashMap<String,BelvoLixID2FASettings> groupMappings) throws OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, ApplicationPermissionException, InvalidAuthenticationException {
        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            BelvoLixIDMappingExtractor.save2FAGroupMappings(groupMappings);
        }else{
            BelvoLixIDUsersActiveObject.save2FAGroupMappings(groupMappings);
        }
    }

    public abstract  Set<String> getAllUserGroupsMappingKeys() throws DirectoryNotFoundException, OperationFailedException;

    public abstract List<Directory> getAllDirectories();

    public abstract Collection<String> findGroupMembersUsernames(long directoryId, String groupName) throws DirectoryNotFoundException, OperationFailedException;

    public abstract Collection<String> findAllUsernames(long directoryID) throws DirectoryNotFoundException, OperationFailedException;

    public abstract String getEmailForUserKey(String userKey, long dirID) throws UserNotFoundException, ApplicationNotFoundException, OperationFailedException, DirectoryNotFoundException;

    /**
     * Returns the raw stored BelvoLixID string for a user. get2FAActivatedSettingsFromUserKey
     * splits it with BelvoLixIDMappingUtils.getArrayOfBelvoLixIds, so it may hold several IDs.
     */
    public final String getBelvoLixIdStringForApplicationUserKey(String key, long dirid) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            return BelvoLixIDMappingExtractor.getBelvoLixIdStringForApplicationUserKey(key, dirid);
        }
        return BelvoLixIDUsersActiveObject.getBelvoLixIdStringForApplicationUserKey(key, dirid);
    }

    /**
     * Runs only for non-Crowd hosts and ignores the synchronisation flag. The active-object
     * store's integrity check therefore runs even when other reads and writes go to the extractor.
     * On Crowd the method does nothing.
     */
    public final void checkDataIntegrity() {

        if(!getApplication().equals("Crowd")){
            BelvoLixIDUsersActiveObject.checkDataIntegrityInvoked();
        }
    }

    public abstract void deleteAllOptionsAndMappings() throws com.atlassian.crowd.exception.runtime.OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract String getAllOptionsAsString();

    /**
     * Reverse lookup from a BelvoLixID to the mapping key of the user that holds it. Both branches
     * overwrite the empty-string initial value, so the caller receives exactly what the store
     * returns, null included.
     */
    public final String getMappingKeyForBelvoLixID(String belvoLixId) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {

        String mappingKey = "";

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            mappingKey = BelvoLixIDMappingExtractor.getMappingKeyForBelvoLixId(belvoLixId);
        }else{
            mappingKey = BelvoLixIDUsersActiveObject.getMappingKeyForBelvoLixId(belvoLixId);
        }
        return mappingKey;
    }

    /**
     * The condition here is the negation of the usual routing test, so the branches are swapped
     * but land on the same stores. Saving an ID also resets the user's activated settings to a
     * fresh BelvoLixID2FAActivatedSettings, replacing any earlier activation state. The ID is
     * written first and the reset second. If the second call throws, the new ID is stored but the
     * old activation settings remain.
     */
    public final void saveBelvoLixIDForUserKey(String userKey, long dirID, String belvoLixId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryPermissionException, com.atlassian.crowd.exception.runtime.OperationFailedException, OperationNotPermittedException, NamingException, UserNotFoundException, DirectoryNotFoundException {

        if(!BelvoLixIDCommonStaticAccessor.isSynchronizable() && !getApplication().equals("Crowd")){
            BelvoLixIDUsersActiveObject.saveBelvoLixIDForUserKey(userKey,dirID,belvoLixId);
            BelvoLixIDUsersActiveObject.save2FAActivatedSettingsForUserKey(userKey,dirID,new BelvoLixID2FAActivatedSettings());
        }else{
            BelvoLixIDMappingExtractor.saveBelvoLixIDForUserKey(userKey,dirID,belvoLixId);
            BelvoLixIDMappingExtractor.save2FAActivatedSettingsForUserKey(userKey,dirID,new BelvoLixID2FAActivatedSettings());
        }
    }

    public abstract User getUserForKeyFirst(String key) throws OperationFailedException;

    public abstract User getUserForKey(String key, long directoryID) throws OperationFailedException, UserNotFoundException, DirectoryNotFoundException;

    /**
     * Converts a login name into the key used by the storage calls. Both checkLoggedin methods and
     * get2FASettingsForUsers pass user.getName() through it before any lookup.
     */
    public abstract String getUserKeyForUsername(String username);

    public abstract String getUsernameForUserKey(String userKey);

    public abstract User getUserCurrentlyLoggedIn();

    /**
     * The host name string that drives every branch in this class. It is compared with "Crowd" to
     * choose a store and with "Confluence" to choose HTML mail. The comparison is exact, so a
     * value that differs in case counts as another host.
     */
    public abstract String getApplication();

    public abstract List<String> getGroups(int currPage, long dirID) throws DirectoryNotFoundException, OperationFailedException;

    public abstract int getPagesGroup(long dirID) throws DirectoryNotFoundException, OperationFailedException;

    public abstract String getVersion();

    /**
     * For non-Crowd hosts, returns the active-object store's IP map regardless of the
     * synchronisation flag. On Crowd it returns null, so callers must handle null there.
     */
    public final TreeMap<String, String> getIPMappings() {
        if(!getApplication().equals("Crowd")){
            return BelvoLixIDUsersActiveObject.getIPMappings();
        }
        return null;
    }

    public abstract String getUserProfileLink(User currUser, String baseUrl);

    public abstract List<User> getUsersByGroup(long dirID, String groupname, int currPage) throws DirectoryNotFoundException, OperationFailedException;

    /**
     * Batch lookup of stored BelvoLixIDs for a list of users. The two stores expose it under
     * different names, getBelvoLixIDMappingsForUsers and getBelvoLixIdUserMappings. The key format
     * of the returned map comes from the chosen store.
     */
    public final Map<String, String[]> getBelvoLixIDMappingForUsers(List<User> _users) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            return BelvoLixIDMappingExtractor.getBelvoLixIDMappingsForUsers(_users);
        }else{
            return BelvoLixIDUsersActiveObject.getBelvoLixIdUserMappings(_users);
        }
    }

    public abstract List<User> getUsersBySearchKey(String searchKey) throws DirectoryNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

    public abstract long getPagesForGroup(long dirID, String groupname) throws DirectoryNotFoundException, OperationFailedException;

    public abstract boolean isChangeable(User currUser);

    public abstract void updateAllMappings(boolean doChange2FA, boolean doChangeUserMail) throws DirectoryPermissionException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, com.atlassian.crowd.exception.runtime.OperationFailedException, OperationNotPermittedException, GroupNotFoundException, DirectoryNotFoundException, UserNotFoundException;

    public abstract String getBaseUrl();

    public abstract Boolean canWrite();

    /**
     * Each returned key must parse with BelvoLixIDMappingUtils into a group name and a directory
     * id, because get2FASettingsFromUserKey splits every key that way. An empty list makes that
     * method return its unmerged seed settings.
     */
    public abstract List<String> getGroupMappingKeysForUserKey(String userKey, long dirID) throws DirectoryNotFoundException, OperationFailedException;

    public abstract HashMap<String, Object> getAuthenticatorContextMap(HttpServletRequest req);

    /**
     * Overridable host hook. The base returns false, so any host that does not override it is
     * treated as not matching.
     */
    public boolean isJira7OrJira8() {
        return false;
    }

    /**
     * Per-instance list of user keys recorded through addUserCreated. It is a plain ArrayList that
     * accepts duplicates and null. getUsersCreated hands out this same list rather than a copy, so
     * changes a caller makes to it are seen here.
     */
    private List<String> usersCreated = new ArrayList<>();

    /**
     * Final and fixed at false, so no subclass can change the result.
     */
    public final boolean getAllDeactivated() {
        return false;
    }

    public final List<String> getUsersCreated() {
        return usersCreated;
    }

    /**
     * Appends without checking for an existing entry, so repeated calls record the same key
     * several times.
     */
    public final void addUserCreated(String userKey) {
        usersCreated.add(userKey);
    }

    /**
     * List.remove(Object) drops only the first equal entry. A key added twice stays listed once
     * after one call, and a key that is not present is ignored.
     */
    public final void deleteUserCreated(String userKey) {
        usersCreated.remove(userKey);
    }

    /**
     * Overridable default that reports false unless a host subclass overrides it.
     */
    public boolean isJiraPublicMode() {
        return false;
    }

    public abstract String loginWithUsernameAndPassword(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);

    public abstract String checkLoginWithUsernameAndPassword(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);

    public abstract boolean checkForElevatedSecurityCheck(HttpServletRequest request, HttpServletResponse response);

    public abstract String getLoginReason(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);

    /**
     * For non-Crowd hosts, adds ipAddress to the user's entry in the active-object IP mapping. On
     * Crowd nothing is stored, which matches getIPMappings returning null there.
     */
    public final void saveIPForUserKey(String userKey, long dirID, String ipAddress) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryPermissionException, com.atlassian.crowd.exception.runtime.OperationFailedException, OperationNotPermittedException, NamingException {

        if(!getApplication().equals("Crowd")) {
            BelvoLixIDUsersActiveObject.addIPToMapping(userKey,dirID,ipAddress);
        }
    }

    public abstract void loginUserWithoutPassword(HttpServletRequest request, HttpServletResponse response, User user) throws Exception;

    public abstract void sendRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public abstract void sendRedirectForNotAuthed(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public abstract boolean isUserAdmin(User user);

    public abstract void deleteAllSettingsForNewAuthentication();

    /**
     * Reads the pending activation method. saveMethodToActivate uses the same test, so the two
     * reach the same store as long as the flags do not change between the calls.
     */
    public final String getMethodToActivate(String userKey, long dirId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            return BelvoLixIDMappingExtractor.getMethodToActivate(userKey, dirId);
        }else{
            return BelvoLixIDUsersActiveObject.getMethodToActivate(userKey, dirId);
        }
    }

    public final void saveMethodToActivate(String userKey, long dirId, String methodToActivate) throws OperationFailedException, DirectoryPermissionException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            BelvoLixIDMappingExtractor.saveMethodToActivate(userKey, dirId, methodToActivate);
        }else{
            BelvoLixIDUsersActiveObject.saveMethodToActivate(userKey, dirId, methodToActivate);
        }
    }

    /**
     * Paired with saveLastMethodUsed under identical routing. A value written there is read back
     * here from the same store while the configuration stays the same.
     */
    public final String getLastMethodUsed(String userKey, long dirId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            return BelvoLixIDMappingExtractor.getLastMethodUsed(userKey, dirId);
        }else{
            return BelvoLixIDUsersActiveObject.getLastMethodUsed(userKey, dirId);
        }
    }

    public final void saveLastMethodUsed(String userKey, long dirId, String method) throws OperationFailedException, DirectoryPermissionException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            BelvoLixIDMappingExtractor.saveLastMethodUsed(userKey, dirId, method);
        }else{
            BelvoLixIDUsersActiveObject.saveLastMethodUsed(userKey, dirId, method);
        }
    }

    /**
     * Trust-device token operations route on the host alone. Crowd uses the extractor, and every
     * other host uses the active-object store even when synchronisation is on. All five token
     * methods share this test, so a token created here is found by getTrustDeviceToken and removed
     * by the remove methods in the same store.
     */
    public final BelvoLixIDTrustDeviceToken createTrustDeviceToken(String userKey, long dirId, String userAgent) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException {

        if(getApplication().equals("Crowd")) {
            return BelvoLixIDMappingExtractor.createTrustDeviceToken(userKey, dirId, userAgent);
        }else{
            return BelvoLixIDUsersActiveObject.createTrustDeviceToken(userKey, dirId, userAgent);
        }
    }

    /**
     * Takes the token object returned by createTrustDeviceToken or getTrustDeviceToken, not the
     * raw token string.
     */
    public final void removeTrustDeviceToken(String userKey, long dirId, BelvoLixIDTrustDeviceToken token) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException {

        if(getApplication().equals("Crowd")) {
            BelvoLixIDMappingExtractor.removeTrustDeviceToken(userKey, dirId, token);
        }else{
            BelvoLixIDUsersActiveObject.removeTrustDeviceToken(userKey, dirId, token);
        }
    }

    /**
     * Removes the user's tokens only from the store picked by the host test; the other store is
     * not called.
     */
    public final void removeAllTrustDeviceTokens(String userKey, long dirId) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, DirectoryPermissionException, ApplicationPermissionException {

        if(getApplication().equals("Crowd")) {
            BelvoLixIDMappingExtractor.removeAllTrustDeviceTokens(userKey, dirId);
        }else{
            BelvoLixIDUsersActiveObject.removeAllTrustDeviceTokens(userKey, dirId);
        }
    }

    /**
     * Looks up a token by its string together with the user agent. How the two values are matched
     * is decided inside the chosen store.
     */
    public final BelvoLixIDTrustDeviceToken getTrustDeviceToken(String userKey, long dirId, String token, String userAgent) throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException, DirectoryPermissionException {

        if(getApplication().equals("Crowd")) {
            return BelvoLixIDMappingExtractor.getTrustDeviceToken(userKey, dirId, token, userAgent);
        }else{
            return BelvoLixIDUsersActiveObject.getTrustDeviceToken(userKey, dirId, token, userAgent);
        }
    }

    public final List<BelvoLixIDTrustDeviceToken> getAllTrustDeviceTokens(String userKey, long dirId) throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException, PermissionException {

        if(getApplication().equals("Crowd")) {
            return BelvoLixIDMappingExtractor.getAllTrustDeviceTokens(userKey, dirId);
        }else{
            return BelvoLixIDUsersActiveObject.getAllTrustDeviceTokens(userKey, dirId);
        }
    }

    public abstract void createGroupsWithSettings() throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, GroupNotFoundException, ApplicationPermissionException, InvalidAuthenticationException;

    public abstract void addUserToPasswordless(String userKey, long dirID) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

    public abstract void addUserToTwoStep(String userKey, long dirID) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

    public abstract void addUserToMailOTP(String userKey, long dirID) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

    public abstract void addUserToTOTP(String userKey, long dirID) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

    public abstract void addUserToFIDO(String userKey, long dirID) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

    /**
     * Looks up the logged-in user, converts the name to a user key and merges that user's group
     * settings. It returns true when getPwdAllowed equals AuthIsNotAllowed. A user in no mapped
     * group is judged on the seed settings that get2FASettingsFromUserKey starts from.
     */
    public final boolean checkLoggedinAdminIsIn2FAGroup() throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException {

        User user = getUserCurrentlyLoggedIn();
        return get2FASettingsFromUserKey(getUserKeyForUsername(user.getName()), user.getDirectoryId()).getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsNotAllowed);
    }

    /**
     * True if the merged settings allow either passwordless or two-step BelvoLixID login. Mail OTP,
     * TOTP and FIDO are not considered here. Like the method above, there is no null check on the
     * logged-in user.
     */
    public final boolean checkLoggedinAdminIsInBelvoLixGroup() throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException {

        User user = getUserCurrentlyLoggedIn();
        BelvoLixID2FASettings settings = get2FASettingsFromUserKey(getUserKeyForUsername(user.getName()), user.getDirectoryId());
        // equals is called on the stored values, so the merged settings must not hold null in the
        // passwordless or two-step field.
        boolean passwordlessAllowed = settings.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
        boolean twoStepAllowed = settings.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);

        return (passwordlessAllowed || twoStepAllowed);
    }

    public abstract List<String> findGroupsForTerm(String searchTerm) throws DirectoryNotFoundException, OperationFailedException;

    public abstract int findPageForGroup(String groupName, long dirId) throws DirectoryNotFoundException, OperationFailedException;

    public abstract String getGroupLink(String group, long dirId);

    public abstract String getGroupLinkToAdd(String group, long dirId);

    /**
     * Empty in the base class. Subclasses may override it to put captcha-related entries into the
     * context map.
     */
    public void prepareContextForCaptcha(HttpServletRequest req, HashMap<String, Object> context) {

    }

    public abstract void logChangeBelvoLixIDToAuditLog(String userKey, long dirId, String belvoLixIds, String changedBy);

    public abstract void logAutomaticUserChangeToAuditLog(String userKey, long dirID, String belvoLixIds, String changedBy);

    public abstract void logGroup2FAChangeToAuditLog(String groupName, long dirId, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO, String changedBy);

    public abstract void logChangeSettingToAuditLog(String settingName, String newValue, String oldValue, String changedBy);

    public abstract void logActivateTOTP(String userKey, long dirId, String changedBy);

    public abstract void logActivateFIDO(String userKey, long dirId, String changedBy);

    public abstract void logActivateMailOTP(String userKey, long dirId, String changedBy);

    public abstract void logActivateBelvoLixID(String userKey, long dirId, String changedBy);

    public abstract void mailChangeBelvoLixIDToUser(String userKey, long dirId, String changedByKey, long changedByDir, String newBelvoLixID) throws OperationFailedException;

    public abstract void mailActivateTOTPToUser(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailActivateFIDOToUser(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailActivateMailOTPToUser(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailActivateBelvoLixIDToUser(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailActivateTOTPToInformGroup(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailActivateFIDOToInformGroup(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailActivateMailOTPToInformGroup(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailActivateBelvoLixIDToInformGroup(String userKey, long dirId) throws OperationFailedException;

    public abstract void mailChangeBelvoLixIDToInformGroup(String userKey, long dirId, String changedByKey, long changedByDir, String belvoLixIds) throws OperationFailedException;

    public abstract void mailChangeSettingToInformGroup(String settingName, String newValue, String oldValue, String changedBy, long changedByDirID);

    public abstract void mail2FAChangeOfGroupToInformGroup(String groupName, long dirId, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO, String changedBy, long changedByDirId);

    public abstract void mail2FAChangeToGroupMembers(String groupName, long dirId);

    public abstract void removeUserAttributes(long directoryID, String username, String attributeName) throws UserNotFoundException, com.atlassian.crowd.exception.runtime.UserNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract List<User> searchUsers(long directoryID, EntityQuery<User> userEntityQuery) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract List<User> searchUsers(EntityQuery<User> userEntityQuery) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract List<String> searchUserStrings(long directoryID, EntityQuery<String> stringEntityQuery) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract Directory getDirectory(long directoryId) throws OperationFailedException, DirectoryNotFoundException;

    public abstract void storeUserAttributes(long directoryID, String username, HashMap<String, Set<String>> attributesToStore) throws DirectoryPermissionException, OperationFailedException, UserNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract List<String> searchGroups(long directoryID, EntityQuery<String> groupEntityQuery) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract GroupWithAttributes findGroupWithAttributesByName(long directoryID, String currGroup) throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract void storeGroupAttributes(long directoryID, String groupname, HashMap<String, Set<String>> attributesToStore) throws DirectoryPermissionException, OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract void removeGroupAttributes(long dirID, String groupName, String attributeName) throws DirectoryPermissionException, OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

    /**
     * All the getChange...Mail builders follow one layout. It is a greeting line, a "changed by"
     * line, then the changes header and the detail text appended with no separator. Under
     * Confluence the text is HTML-escaped and every "\n" becomes "<br>", because the mail body is
     * treated as HTML there. Other
     * hosts get plain text. Here the greeting goes to currUser and the change is attributed to
     * changedUser. The group variants below swap these two roles.
     */
    public final String getChangeMailForBelvoLixIDToUser(User currUser, User changedUser, String belvoLixIDs) {

        StringBuilder stringBuilder = new StringBuilder();
        // Each getText call fills the numbered placeholders of a translation key in argument
        // order. For the greeting that is the display name first and then the login name.
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.by", BelvoLixIDCommonStaticAccessor.getServiceName(), changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.secsignid", belvoLixIDs));

        // Only the exact string "Confluence" selects escaping and <br> line breaks. Every other
        // host value gets the unescaped plain text with "\n" line breaks.
        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Overload with no acting user. The details line uses the plain changed key with only the
     * service name, and the detail text is the activated message instead of a list of IDs.
     */
    public final String getChangeMailForBelvoLixIDToUser(User currUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed", BelvoLixIDCommonStaticAccessor.getServiceName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.secsignid.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Shares its detail key with getChangeMailForTOTPToUser. Only the greeting target and the
     * group form of the details line, which names currUser, differ.
     */
    public final String getChangeMailForTOTPToGroup(User currUser, User changedUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.group", BelvoLixIDCommonStaticAccessor.getServiceName(), currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.totp.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    public final String getChangeMailForFIDOToGroup(User currUser, User changedUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.group", BelvoLixIDCommonStaticAccessor.getServiceName(), currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.fido.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Takes only the user being changed, so there is no actor to name. The details line is the
     * plain changed key filled with the service name.
     */
    public final String getChangeMailForMailOTPToUser(User changedUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed", BelvoLixIDCommonStaticAccessor.getServiceName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.mailotp.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Same body as getChangeMailForMailOTPToUser apart from the TOTP detail key. The single
     * parameter is named currUser here, but it plays the same recipient role as changedUser there.
     */
    public final String getChangeMailForTOTPToUser(User currUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed", BelvoLixIDCommonStaticAccessor.getServiceName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.totp.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Group counterpart of the one-argument activation mail. It uses the same detail key, but the
     * group details line names currUser as the one who made the change.
     */
    public final String getChangeMailForBelvoLixIDToGroup(User currUser, User changedUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.group", BelvoLixIDCommonStaticAccessor.getServiceName(), currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.secsignid.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    public final String getChangeMailForFIDOToUser(User changedUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed", BelvoLixIDCommonStaticAccessor.getServiceName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.fido.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    public final String getChangeMailForMailOTPToGroup(User currUser, User changedUser) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.group", BelvoLixIDCommonStaticAccessor.getServiceName(), currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.mailotp.activated"));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * The six flags are rendered through getAllowedStringForBoolean and passed by position in the
     * order password, passwordless, two-step, mail OTP, TOTP, FIDO. The template's placeholders
     * are filled in that order. For example, true,false,true,false,false,false yields allowed, not
     * allowed, allowed, not allowed, not allowed, not allowed.
     */
    public final String getChange2FAMailForUser(User changedUser, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed", BelvoLixIDCommonStaticAccessor.getServiceName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.2fa.changed"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.2fa.changed.to", getAllowedStringForBoolean(newValuePwdAllowed), getAllowedStringForBoolean(newValuePasswordless), getAllowedStringForBoolean(newValueTwoStep),getAllowedStringForBoolean(newValueMailOTP),getAllowedStringForBoolean(newValueTOTP),getAllowedStringForBoolean(newValueFIDO)));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Mail to currUser, the informed recipient, saying that changedUser changed the settings of
     * groupName. The group-changed line and the six-value line follow the changes header back to
     * back, with no newline between them.
     */
    public final String getChange2FAMailForGroupToInform(User currUser, User changedUser, String groupName, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", currUser.getDisplayName(), currUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.user.changed.2fa", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.group.changed",groupName));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.group.changed.to", getAllowedStringForBoolean(newValuePwdAllowed), getAllowedStringForBoolean(newValuePasswordless), getAllowedStringForBoolean(newValueTwoStep),getAllowedStringForBoolean(newValueMailOTP),getAllowedStringForBoolean(newValueTOTP),getAllowedStringForBoolean(newValueFIDO)));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Three users appear here. changedByUser receives the mail, currUser is named as the admin who
     * made the change, and changedUser is the account whose BelvoLixIDs are now belvoLixIds.
     */
    public final String getChangeMailForUserToInform(User currUser, User changedUser, User changedByUser, String belvoLixIds) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedByUser.getDisplayName(), changedByUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.admin.changed", BelvoLixIDCommonStaticAccessor.getServiceName(), currUser.getDisplayName(), currUser.getName(), changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.secsignid", belvoLixIds));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Greets changedUser and attributes the change to currUser. The values arrive as new then old,
     * but the template receives settingsChanged, valueOld, valueNew in that order, so placeholder
     * one is the old value.
     */
    public final String getChangeMailForChangeSettingsToGroup(User currUser, User changedUser, String settingsChanged, String valueNew, String valueOld) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.hello", changedUser.getDisplayName(), changedUser.getName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.settings.changed", currUser.getDisplayName(), currUser.getName(), BelvoLixIDCommonStaticAccessor.getServiceName()));
        stringBuilder.append("\n");
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changes.made"));
        stringBuilder.append(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.settings.changed.to",settingsChanged,valueOld,valueNew));

        if(getApplication().equals("Confluence")) {
            return escapeHtml(stringBuilder.toString()).replaceAll("\n", "<br>");
        }else{
            return stringBuilder.toString();
        }
    }

    /**
     * Returns fixed English words rather than i18n text. In a translated mail these two values
     * therefore stay in English.
     */
    public final String getAllowedStringForBoolean(boolean value){
        if(value) return "allowed";
        else return "not allowed";
    }

    /**
     * Replaces "&" first so that the ampersands in entities added later are not escaped a second
     * time. For example, "a<b & c" becomes "a&lt;b &amp; c". Newlines are left alone, which lets
     * callers turn them into <br> after escaping without those tags being escaped.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Overridable default, false in the base class, like the other host hooks above.
     */
    public boolean isNewCrowd() {
        return false;
    }

    /**
     * Folds the settings of every group the user belongs to into one object. It starts from a new
     * settings instance built with the constructor argument "100000". For each key, in list order,
     * the return value of changeForGroupMapping becomes the new accumulator. With no group mapping
     * keys the seed is returned unchanged.
     */
    public final BelvoLixID2FASettings get2FASettingsFromUserKey(String userKey, long directoryID) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {

        BelvoLixID2FASettings resultSettings = new BelvoLixID2FASettings("100000");
        List<String> groupMappingKeys = getGroupMappingKeysForUserKey(userKey, directoryID);

        for(String groupMappingKey : groupMappingKeys){
            String groupName = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
            // The directory id parsed from the key, not the directoryID parameter, selects the
            // group whose settings are merged.
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
            // Goes through get2FASettingsForGroup, which makes one store query per group. The
            // value is null when the store has no entry under the group's normalised key.
            BelvoLixID2FASettings settings = get2FASettingsForGroup(groupName, dirid);
            resultSettings = resultSettings.changeForGroupMapping(settings);
        }
        return resultSettings;
    }

    /**
     * Loads the user's stored activated settings from the routed store, then may raise the
     * two-step flag from a live server check. The stored ID string is read through the same
     * routing as the settings.
     */
    public final BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(String userKey, long directoryID) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, BelvoLixIDRESTException, UserNotFoundException, DirectoryNotFoundException {

        BelvoLixID2FAActivatedSettings result = null;
        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            result = BelvoLixIDMappingExtractor.get2FAActivatedSettingsFromUserKey(userKey, directoryID);
        }else {
            result = BelvoLixIDUsersActiveObject.get2FAActivatedSettingsFromUserKey(userKey, directoryID);
        }

        // two-step counts as active once the first BelvoLixID has a device registered on the server
        String belvoLixIdsString = getBelvoLixIdStringForApplicationUserKey(userKey, directoryID);
        String[] belvoLixIds = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(belvoLixIdsString);
        // Only the first BelvoLixID is checked. Further IDs never affect the two-step flag.
        if(belvoLixIds != null && belvoLixIds.length != 0){
            // Two server calls are made: checkBelvoLixID first, and the device list only if it
            // returns true. Any BelvoLixIDRESTException from either call is swallowed, so an
            // unreachable server leaves twoStepActive as the store returned it.
            try {
                if (BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixIds[0])){
                    BelvoLixIDRESTDevicesResponse devicesResponse = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixIds[0]);
                    // Only ever sets the flag to true. A device count of zero does not clear a
                    // value already set in the stored settings.
                    if(devicesResponse.getDeviceCount() != 0) result.setTwoStepActive(true);
                }
            }catch (BelvoLixIDRESTException e){}
        }

        return result;
    }

    /**
     * Merges the per-group maps from the routed store into one map, re-evaluating the routing test
     * once per key. Because putAll is used, a key returned for two groups keeps the later group's
     * value. An empty input list yields an empty map.
     */
    public final HashMap<String, BelvoLixID2FASettings> get2FASettingsForGroups(List<String> groupMappingsKeys) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {

        HashMap<String, BelvoLixID2FASettings> result = new HashMap<>();

        for(String groupMappingKey : groupMappingsKeys){
            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
            if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
                result.putAll(BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupname, dirid));
            }else{
                result.putAll(BelvoLixIDUsersActiveObject.get2FAGroupMappingsForGroup(groupname, dirid));
            }
        }
        return result;
    }

    /**
     * Builds a one-entry key list in the raw form name;dirid but reads the result under a
     * normalised key, with the name lower-cased and each space turned into "___". For "Dev Team"
     * in directory 5, the query key is "Dev Team;5" and the lookup key is "dev___team;5". If the
     * store keys its map any other way, the method returns null.
     */
    public final BelvoLixID2FASettings get2FASettingsForGroup(String groupName, long dirid) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {

        List<String> groupAsList = new ArrayList<>();
        groupAsList.add(groupName + ";" + dirid);

        HashMap<String, BelvoLixID2FASettings> result = get2FASettingsForGroups(groupAsList);

        return result.get(groupName.toLowerCase().replace(" ", "___") + ";" + dirid);
    }

    /**
     * Keys the result as user key, colon, directory id; for example "abc:10000" for key abc in
     * directory 10000. This differs from the semicolon used in group mapping keys. Each user costs
     * one group-key lookup plus one store query per group, and two users with the same key and
     * directory share a single entry.
     */
    public final HashMap<String, BelvoLixID2FASettings> get2FASettingsForUsers(List<User> _users) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {

        HashMap<String, BelvoLixID2FASettings> result = new HashMap<>();

        for(User user : _users){
            result.put(getUserKeyForUsername(user.getName()) + ":" + user.getDirectoryId(), get2FASettingsFromUserKey(getUserKeyForUsername(user.getName()), user.getDirectoryId()));
        }

        return result;
    }

    /**
     * Routed the same way as the load in get2FAActivatedSettingsFromUserKey, so an object that is
     * loaded, changed and saved returns to the store it came from while the flags stay the same. A
     * twoStepActive value set by the server check is written along with it.
     */
    public final void save2FAActivatedSettingsForUserKey(String userKey, long directoryID, BelvoLixID2FAActivatedSettings settings) throws DirectoryPermissionException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            BelvoLixIDMappingExtractor.save2FAActivatedSettingsForUserKey(userKey, directoryID, settings);
        }else{
            BelvoLixIDUsersActiveObject.save2FAActivatedSettingsForUserKey(userKey, directoryID, settings);
        }
    }

    public abstract void changeToOneAttribute() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException;

    public abstract DirectoryManager getDirectoryManager();

    public abstract void resetAllFIDO() throws DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    public abstract CrowdClient getCrowdClientForDir(Directory directory);

    public abstract String getUPMLink();

    public abstract boolean checkGroupExists(String groupToCreate, long directoryId) throws OperationFailedException;

    /**
     * Copies the members of groupToAdd into groupName one user at a time. No directory id is
     * passed, so the subclass's getUsernamesForGroupname and addUserToGroup decide which directory
     * is meant. The first exception ends the loop and any users already added stay in groupName.
     * An empty set adds nobody.
     */
    public final void addGroupMembersToGroup(String groupName, String groupToAdd) throws DirectoryNotFoundException, OperationFailedException, UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, ReadOnlyGroupException {

        Set<String> usernamesToAdd = getUsernamesForGroupname(groupToAdd);

        for(String username : usernamesToAdd){
            addUserToGroup(username, groupName);
        }
    }

    public abstract void addUserToGroup(String username, String groupName) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

    /**
     * Protected hook used by addGroupMembersToGroup. Because it returns a Set, each username is
     * added to the target group at most once per call.
     */
    protected abstract Set<String> getUsernamesForGroupname(String groupName) throws DirectoryNotFoundException, OperationFailedException;

    /**
     * Fetches group mappings together with their settings from the routed store without taking a
     * key list, unlike get2FASettingsForGroups, which asks only for the named groups.
     */
    public final HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {

        if(BelvoLixIDCommonStaticAccessor.isSynchronizable() || getApplication().equals("Crowd")){
            return BelvoLixIDMappingExtractor.getGroupMappingsWithOptions();
        }else{
            return BelvoLixIDUsersActiveObject.getGroupMappingsWithOptions();
        }
    }

    /**
     * Uses isSynchronizableWrite, a different flag from the routing test, and does not look at the
     * host. When that flag is set nothing is deleted; otherwise the extractor's local mappings are
     * removed. The method is not final, so subclasses may replace it.
     */
    public void deleteLocalMappings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        if(!BelvoLixIDCommonStaticAccessor.isSynchronizableWrite()){
            BelvoLixIDMappingExtractor.deleteLocalMappings();
        }
    }

    public abstract String getUserNameForProfile(Map<String, Object> context);

    public abstract void changeToDirID();

    public abstract void checkGroupsCreated();

    /**
     * Reads the "req" entry of the context map. A missing entry gives null, a value of another
     * type throws ClassCastException, and a null context throws NullPointerException.
     */
    public HttpServletRequest getRequestFromContext(Map<String, Object> context) {
        return  (HttpServletRequest) context.get("req");
    }

    /**
     * Empty default. Its throws clause lets an overriding host report application lookup or
     * application manager errors.
     */
    public void activateCrowdAccess() throws ApplicationNotFoundException, ApplicationManagerException {
    }

    public abstract boolean logoutUser(HttpServletRequest request, HttpServletResponse response);

    /**
     * Empty default. An overriding host receives the request, the response and the username taken
     * from the request.
     */
    public void showExpiredForCrowd(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, String usernameFromRequest) {

    }
}
