/*
 * Implements the directory wrapper hooks through Crowd's DirectoryManager, with each call scoped
 * to this wrapper's directory id. Lookups and writes go straight to the manager. User keys from
 * the base class are resolved to usernames before storage, and looked-up groups are converted to
 * EmbeddedCrowdGroup. The bulk operations build EntityQuery searches with an attribute restriction
 * and no result limit, then act on each hit. They either write the removal marker through the base
 * class or collect "userKey:directoryId" strings. Group settings come from searching groups and
 * merging the per-group mappings returned by BelvoLixIDMappingExtractor.
 */
package com.belvolix.atlassian.common.accessor.directories;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDMappingExtractor;
import com.belvolix.atlassian.common.data.EmbeddedCrowdGroup;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for internal atlassian directories.
 * Atlassian offers the crowd directory manager for those.
 *
 */
public class InternalDirectoryWrapper extends DirectoryWrapper
{

    private static final Logger logger = LoggerFactory.getLogger(InternalDirectoryWrapper.class);

    /**
     * Fetched from the static accessor when the wrapper is constructed, so that accessor must
     * already supply a manager by then; every directory call below goes through this one instance.
     */
    private final DirectoryManager directoryManager = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getDirectoryManager();

    public InternalDirectoryWrapper(Directory directory)
    {
        super(directory);
    }

    @Override
    public UserWithAttributes findUserWithAttributesByName(String username) throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException
    {
        // Expects a username; the base-class readers translate user keys before they reach this
        // point.
        return directoryManager.findUserWithAttributesByName(getDirectoryId(), username);
    }

    @Override
    protected void storeUserAttributesUnsafe(String userKey, HashMap<String, Set<String>> attributeMap) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, DirectoryPermissionException
    {
        // The base class passes user keys, but the manager stores attributes by username, so the
        // key is resolved first; for a key "k1" mapped to name "alice", the write goes to "alice"
        // in this directory.
        String username = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUsernameForUserKey(userKey);
        directoryManager.storeUserAttributes(getDirectoryId(), username, attributeMap);
    }

    @Override
    public GroupWithAttributes findGroupWithAttributesByName(String groupName) throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException
    {
        // The manager's group is converted to EmbeddedCrowdGroup, which the base class then reads
        // through the GroupWithAttributes getValue call.
        return EmbeddedCrowdGroup.convertGroupToEmbedded( directoryManager.findGroupWithAttributesByName( getDirectoryId(), groupName ) );
    }

    @Override
    public void storeGroupAttributesUnsafe(String groupName, HashMap<String, Set<String>> attributeMap) throws OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException
    {
        // Group names need no translation, so the map is handed to the manager unchanged.
        directoryManager.storeGroupAttributes( getDirectoryId(), groupName, attributeMap );
    }

    @Override
    public HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException
    {
        HashMap<String, BelvoLixID2FASettings> result = new HashMap<String, BelvoLixID2FASettings>();

        // Selects only groups whose "belvolix.twofa" value contains "01". Passing -1 to
        // returningAtMost asks for all matches without a limit. Mappings from later groups
        // overwrite earlier ones that have the same map key.
        List<String> groupNames = directoryManager.searchGroups(getDirectoryId(), QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.twofa")).containing("01")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS));

        for( String groupName : groupNames )
        {
            // The extractor is given this directory's id alongside each group name.
            result.putAll(BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupName, getDirectoryId()));
        }

        return result;
    }

    @Override
    public void deleteAllUserAttributesWithKey(String attributeKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException
    {
        // A prefix restriction on the given attribute key, with no result limit, selects the users
        // to clear.
        EntityQuery<User> queryUser = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                                        .with(Restriction.on(PropertyUtils.ofTypeString(attributeKey)).startingWith("")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        List<User> users = directoryManager.searchUsers(getDirectoryId(), queryUser);

        for( User user : users )
        {
            // removeUserAttribute expects a user key, and its storage hook turns that key back
            // into a username, so each found name goes name to key here and key to name on write.
            String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
            removeUserAttribute(userKey, attributeKey);
        }
    }

    @Override
    public void deleteAllGroupAttributesWithKey(String attributeKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException
    {
        // The query asks for String.class, so the search returns plain group names that
        // removeGroupAttribute can take directly.
        EntityQuery<String> queryGroup = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                .with(Restriction.on(PropertyUtils.ofTypeString(attributeKey)).startingWith("")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        List<String> groupList = directoryManager.searchGroups(getDirectoryId(), queryGroup);

        for( String groupName : groupList )
        {
            removeGroupAttribute(groupName, attributeKey);
        }
    }

    @Override
    public List<String> findUsersWithAttributeMatchesValue(String keyOfValue, String valueToMatch) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException
    {
        List<String> listOfMappings = new ArrayList<String>();

        // Matches the whole value exactly and returns all matching users, not just a first page.
        EntityQuery<User> queryUser = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString(keyOfValue)).exactlyMatching(valueToMatch)).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        List<User> users = directoryManager.searchUsers(getDirectoryId(), queryUser);

        for( User user : users )
        {
            String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
            // Produces entries such as "u1:7" for user key "u1" in directory 7; the directory part
            // is always this wrapper's id.
            listOfMappings.add(userKey + ":" + getDirectoryId());
        }

        return listOfMappings;
    }

    @Override
    public List<String> getActivatedFIDOMappings() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException
    {
        // Collects users whose "belvolix.activated" value exactly equals one of eight fixed
        // strings, with one exact-match query for each string.
        List<String> listOfMappings = new ArrayList<String>();

        EntityQuery<User> queryUser1 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0001")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        EntityQuery<User> queryUser2 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0011")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        EntityQuery<User> queryUser3 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0101")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        EntityQuery<User> queryUser4 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0111")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        EntityQuery<User> queryUser5 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1001")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        EntityQuery<User> queryUser6 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1011")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        EntityQuery<User> queryUser7 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1101")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        EntityQuery<User> queryUser8 = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1111")).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);

        List<User> userlist = new ArrayList<User>();

        // The search results are appended in query order, and duplicates are not removed between
        // searches.
        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser1));
        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser2));
        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser3));
        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser4));

        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser5));
        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser6));
        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser7));
        userlist.addAll(directoryManager.searchUsers(getDirectoryId(), queryUser8));

        for( User user : userlist )
        {
            // Builds the same "userKey:directoryId" entry format as
            // findUsersWithAttributeMatchesValue, translating each username back to its user key.
            String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
            listOfMappings.add(userKey + ":" + getDirectoryId());
        }

        return listOfMappings;
    }
}
