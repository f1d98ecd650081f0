/*
 * Keeps the shared attribute logic for one Crowd directory, and leaves lookups, raw storage and
 * directory-wide searches to subclasses. The public store methods break their input into
 * single-key maps and pass them to storeUserAttributesUnsafe or storeGroupAttributesUnsafe. Empty
 * input becomes a removal, and a removal writes a marker value instead of deleting the key. The
 * read methods turn that marker, null and empty values into null. User reads start from a user key
 * and turn it into a username through the shared data accessor before the name-based lookup, while
 * group methods work with group names directly. Not-found errors on reads are logged and give
 * null, and all other failures reach the caller.
 */
package com.belvolix.atlassian.common.accessor.directories;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class is a wrapper for directories.
 * Subclasses provide the directory specific lookup and storage of user and group attributes.
 *
 */
public abstract class DirectoryWrapper
{

    private static final Logger logger = LoggerFactory.getLogger(DirectoryWrapper.class);

    /**
     * The directory every operation in this wrapper is bound to; it is set once, and its id scopes
     * each subclass call to the directory manager.
     */
    private final Directory directory;

    public DirectoryWrapper(Directory directory)
    {
        this.directory = directory;
    }

    public Directory getDirectory()
    {
        return directory;
    }

    public long getDirectoryId()
    {
        return directory.getId();
    }

    /**
     * Takes a username, not a user key; getUserAttribute and getUserAttributeSet resolve the key
     * to a name before calling it.
     */
    public abstract UserWithAttributes findUserWithAttributesByName(String userName) throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    /**
     * Handles each map entry on its own: an entry with no usable value is removed through
     * removeUserAttribute, and any other entry is stored whole. For example, {"a": {}, "b": {"",
     * null}, "c": {"x", ""}} removes a and b and stores c as {"x", ""}, empty string included.
     */
    public void storeUserAttributes(String userKey, HashMap<String, Set<String>> attributeMap) throws InvalidAuthenticationException, DirectoryPermissionException, OperationFailedException, UserNotFoundException, DirectoryNotFoundException, ApplicationPermissionException
    {
        // Each key gets its own storage or removal call, so a failure partway through leaves the
        // keys handled before it already written. HashMap iteration gives no fixed order for which
        // keys those are.
        for( String key: attributeMap.keySet() )
        {
            Set<String> values = attributeMap.get(key);

            if( values == null ||values.size() == 0 )
            {
                removeUserAttribute(userKey, key);
            }
            else
            {
                // A non-empty set still counts as empty when every element is null or ""; a single
                // non-empty element is enough to keep the whole set.
                boolean allValuesEmpty = true;
                for( String value : values )
                {
                    if( value != null && value.length() != 0 )
                    {
                        allValuesEmpty = false;
                        break;
                    }
                }

                if( allValuesEmpty )
                {
                    removeUserAttribute(userKey, key);
                }
                else
                {
                    // Wraps just this key in a fresh map, so the storage hook receives one
                    // attribute at a time and never sees the other entries of the input map.
                    HashMap<String, Set<String>> singleAttributeMap = new HashMap<String, Set<String>>();
                    singleAttributeMap.put(key, values);

                    storeUserAttributesUnsafe(userKey, singleAttributeMap);
                }
            }
        }
    }

    /**
     * Single-value form: null or "" becomes a removal, and any other value is stored as a
     * one-element set, so it replaces whatever the storage hook keeps for the key.
     */
    public void storeUserAttributeForKey(String userKey, String key, String value) throws InvalidAuthenticationException, DirectoryPermissionException, OperationFailedException, UserNotFoundException, DirectoryNotFoundException, ApplicationPermissionException
    {
        if( value == null || value.length() == 0 )
        {
            removeUserAttribute(userKey, key);
        }
        else
        {
            HashMap<String, Set<String>> singleAttributeMap = new HashMap<String, Set<String>>();
            Set<String> valueSet = new HashSet<String>();
            valueSet.add(value);
            singleAttributeMap.put(key, valueSet);

            storeUserAttributesUnsafe(userKey, singleAttributeMap);
        }
    }

    /**
     * Group version of storeUserAttributeForKey; the group name is passed through unchanged,
     * because the group hooks are keyed by name.
     */
    public void storeGroupAttributeForKey(String groupName, String key, String value) throws GroupNotFoundException, InvalidAuthenticationException, OperationFailedException, DirectoryNotFoundException, DirectoryPermissionException, ApplicationPermissionException
    {
        if( value == null || value.length() == 0 )
        {
            removeGroupAttribute(groupName, key);
        }
        else
        {
            HashMap<String, Set<String>> singleAttributeMap = new HashMap<String, Set<String>>();
            Set<String> valueSet = new HashSet<String>();
            valueSet.add(value);
            singleAttributeMap.put(key, valueSet);

            storeGroupAttributesUnsafe(groupName, singleAttributeMap);
        }
    }

    /**
     * Emptiness here follows isAttributeSetEmpty, not the per-element check in
     * storeUserAttributes, so a set such as {""} is stored rather than removed.
     */
    public void storeUserAttributeSetForKey(String userKey, String key, Set<String> values) throws InvalidAuthenticationException, DirectoryPermissionException, OperationFailedException, UserNotFoundException, DirectoryNotFoundException, ApplicationPermissionException
    {
        if( isAttributeSetEmpty(values) )
        {
            removeUserAttribute(userKey, key);
        }
        else
        {
            HashMap<String, Set<String>> singleAttributeMap = new HashMap<String, Set<String>>();
            singleAttributeMap.put(key, values);

            storeUserAttributesUnsafe(userKey, singleAttributeMap);
        }
    }

    /**
     * Removal writes the marker value "BELVOLIX_NULL" rather than deleting the key. The read
     * methods and the empty checks below treat that marker as absent, so all three must keep using
     * the same string.
     */
    public void removeUserAttribute(String userKey, String attributeKey) throws InvalidAuthenticationException, DirectoryPermissionException, OperationFailedException, UserNotFoundException, DirectoryNotFoundException, ApplicationPermissionException
    {
        HashMap<String, Set<String>> attributeMap = new HashMap<String, Set<String>>();
        Set<String> entries = new HashSet<String>();
        entries.add("BELVOLIX_NULL");
        attributeMap.put(attributeKey, entries);

        storeUserAttributesUnsafe( userKey, attributeMap );
    }

    /**
     * Writes the same marker as removeUserAttribute, so getGroupAttribute reads a removed group
     * attribute back as null.
     */
    public void removeGroupAttribute(String groupName, String attributeKey) throws InvalidAuthenticationException, GroupNotFoundException, OperationFailedException, DirectoryNotFoundException, DirectoryPermissionException, ApplicationPermissionException
    {
        HashMap<String, Set<String>> attributeMap = new HashMap<String, Set<String>>();
        Set<String> entries = new HashSet<String>();
        entries.add("BELVOLIX_NULL");
        attributeMap.put(attributeKey, entries);

        storeGroupAttributesUnsafe( groupName, attributeMap );
    }

    /**
     * Receives a user key, not a username; the internal implementation resolves it to a username
     * before it writes.
     */
    protected abstract void storeUserAttributesUnsafe(String userKey, HashMap<String, Set<String>> attributeMap) throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, DirectoryPermissionException, InvalidAuthenticationException, ApplicationPermissionException;

    /**
     * Returns null when the user or directory is not found, or when the stored value is null,
     * empty or the marker. A stored "BELVOLIX_NULL" therefore reads the same as an attribute that
     * was never set.
     */
    public String getUserAttribute(String userKey, String keyOfValue) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
    {
        String attributeValue = null;

        try
        {
            // The key must be turned into a username first, because findUserWithAttributesByName
            // looks users up by name.
            String username = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUsernameForUserKey(userKey);

            UserWithAttributes userWithAttributes = findUserWithAttributesByName(username);
            attributeValue = userWithAttributes.getValue(keyOfValue);

            if (isAttributeEmpty(attributeValue))
            {
                attributeValue = null;
            }

            logger.debug("Got value for key: " + keyOfValue + " for userKey " + userKey + ":" + attributeValue);
        }
        catch (UserNotFoundException e)
        {
            // Logged and swallowed, so the caller gets null, the same result as for an unset
            // attribute.
            logger.error("UserNotFoundException on getUserAttribute");
        }
        catch (DirectoryNotFoundException e)
        {
            logger.error("DirectoryNotFoundException on getUserAttribute");
        }

        return attributeValue;
    }

    /**
     * Set form of getUserAttribute. Besides null and empty sets, a set whose first element equals
     * the marker exactly is also returned as null.
     */
    public Set<String> getUserAttributeSet(String userKey, String keyOfValue) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
    {
        Set<String> attributeValue = null;

        try
        {
            String username = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUsernameForUserKey(userKey);

            UserWithAttributes userWithAttributes = findUserWithAttributesByName(username);
            attributeValue = userWithAttributes.getValues(keyOfValue);

            if (isAttributeSetEmpty(attributeValue))
            {
                attributeValue = null;
            }

            logger.debug("Got value for key: " + keyOfValue + " for userKey " + userKey + ":" + attributeValue);
        }
        catch (UserNotFoundException e)
        {
            logger.error("UserNotFoundException on getUserAttribute");
        }
        catch (DirectoryNotFoundException e)
        {
            logger.error("DirectoryNotFoundException on getUserAttribute");
        }

        return attributeValue;
    }

    public abstract GroupWithAttributes findGroupWithAttributesByName(String groupName) throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    /**
     * Works like getUserAttribute but without key translation, since groups are looked up by name.
     */
    public String getGroupAttribute(String groupName, String keyOfValue) throws InvalidAuthenticationException, ApplicationPermissionException, OperationFailedException
    {
        String attributeValue = null;

        try
        {
            GroupWithAttributes groupWithAttributes = findGroupWithAttributesByName(groupName);

            attributeValue = groupWithAttributes.getValue(keyOfValue);

            if (isAttributeEmpty(attributeValue))
            {
                attributeValue = null;
            }

            logger.debug("Got value for key: " + keyOfValue + " for groupName " + groupName + ":" + attributeValue);
        }
        catch (GroupNotFoundException e)
        {
            logger.error("GroupNotFoundException on getGroupAttribute");
        }
        catch (DirectoryNotFoundException e)
        {
            logger.error("DirectoryNotFoundException on getGroupAttribute");
        }

        return attributeValue;
    }

    /**
     * Writes the map as given, with no empty-value or marker handling; only the wrapper methods
     * above turn empty input into the marker.
     */
    public abstract void storeGroupAttributesUnsafe(String groupName, HashMap<String, Set<String>> attributeMap) throws OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, InvalidAuthenticationException, ApplicationPermissionException;

    /**
     * The marker comparison ignores case, so "belvolix_null" also reads as empty.
     */
    protected boolean isAttributeEmpty(String attributeValue)
    {
        return ( attributeValue == null || attributeValue.length() == 0 || attributeValue.equalsIgnoreCase("BELVOLIX_NULL") );
    }

    /**
     * Only the first element in iteration order is compared, and the comparison is case-sensitive.
     * {"BELVOLIX_NULL"} counts as empty, while {"belvolix_null"} does not, even though
     * isAttributeEmpty would treat that string as empty.
     */
    protected boolean isAttributeSetEmpty(Set<String> attributeValues)
    {
        return (attributeValues == null || attributeValues.size() == 0 || attributeValues.toArray()[0].equals("BELVOLIX_NULL"));
    }

    /**
     * In the internal implementation, this merges the mappings of every matching group into one
     * map.
     */
    public abstract HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException;

    /**
     * Clears the user attribute "belvolix.activated" in this directory by writing the removal
     * marker to every user that has it.
     */
    public void deleteAllUser2FASettings() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException, DirectoryPermissionException, DirectoryNotFoundException
    {
        deleteAllUserAttributesWithKey("belvolix.activated");
    }

    /**
     * Clears the group attribute "belvolix.twofa" in this directory by writing the removal marker
     * to every group that has it.
     */
    public void deleteAllGroup2FASettings() throws GroupNotFoundException, InvalidAuthenticationException, OperationFailedException, DirectoryNotFoundException, DirectoryPermissionException, ApplicationPermissionException
    {
        deleteAllGroupAttributesWithKey("belvolix.twofa");
    }

    /**
     * Expected to write the removal marker to each user holding the key; the internal
     * implementation does this through removeUserAttribute.
     */
    public abstract void deleteAllUserAttributesWithKey(String attributeKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException;

    public abstract void deleteAllGroupAttributesWithKey(String attributeKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException;

    /**
     * In the internal implementation, each entry has the form "userKey:directoryId".
     */
    public abstract List<String> findUsersWithAttributeMatchesValue(String keyOfValue, String valueToMatch) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException;

    public abstract List<String> getActivatedFIDOMappings() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException;
}
