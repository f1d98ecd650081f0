/*
 * Runs the plug-in's directory operations against a directory that is reached through a remote
 * Crowd client. These operations read users and groups with their attributes, write attribute
 * maps, and search for users or groups by attribute value. Every method follows one pattern: it
 * calls the client, and if it gets an OperationFailedException whose message contains "timed out",
 * it repeats the same calls exactly once. Any other failure is rethrown at once. The client
 * addresses users by name, while the plug-in uses user keys, so the shared data accessor converts
 * between the two. User search results come back as "userKey:directoryId" strings.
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
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.service.client.CrowdClient;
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

public class CrowdClientDirectoryWrapper extends DirectoryWrapper {
	
    private final static Logger logger = LoggerFactory.getLogger(CrowdClientDirectoryWrapper.class);
	
	/**
	 * Resolved once in the constructor from the given directory and reused by every method, so a
	 * wrapper stays tied to that directory's client for its whole life.
	 */
	private final CrowdClient client;
	
	public CrowdClientDirectoryWrapper(Directory directory)
	{
		super(directory);
		
		// The lookup goes through the static data accessor, so that accessor must already be
		// available whenever a wrapper is constructed.
		client = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getCrowdClientForDir(directory);
	}
	
	@Override
	public UserWithAttributes findUserWithAttributesByName(final String username)
			throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
	{
			try 
			{
				return client.getUserWithAttributes(username);
			}
			catch (OperationFailedException e)
			{
				// Only a message containing "timed out" counts as worth retrying. The retry below
				// is not guarded, so a second timeout or any other failure on it reaches the
				// caller.
				if(e.getMessage().contains("timed out"))
				{
					return client.getUserWithAttributes(username);
				}
				else
				{
					throw e;
				}

			}
	}
	
	@Override
	protected void storeUserAttributesUnsafe(final String userKey, final HashMap<String, Set<String>> attributeMap)
			throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
	{
		// The client addresses users by name, so the plug-in's user key is translated first. The
		// first attempt and the retry both use this same name and the same map.
		String username = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUsernameForUserKey(userKey);
		
		try
		{
			client.storeUserAttributes(username, attributeMap);
		}
		catch(OperationFailedException e)
		{
			if(e.getMessage().contains("timed out"))
			{
				client.storeUserAttributes(username, attributeMap);
			}
			else
			{
				throw e;
			}
		}
	}
	

	@Override
	public GroupWithAttributes findGroupWithAttributesByName(String groupName)
			throws InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException, OperationFailedException {

        try
        {
        	// The group from the client is wrapped as an EmbeddedCrowdGroup, so callers receive a
        	// GroupWithAttributes, and the retry path performs the same conversion.
        	return EmbeddedCrowdGroup.convertGroupToEmbedded(client.getGroupWithAttributes(groupName));
        }
        catch(OperationFailedException e)
        {
            if(e.getMessage().contains("timed out"))
            {
            	return EmbeddedCrowdGroup.convertGroupToEmbedded(client.getGroupWithAttributes(groupName));
            }
            else
            {
              throw e;
            }
        }
	}
	
	@Override
	public void storeGroupAttributesUnsafe(String groupName, final HashMap<String, Set<String>> attributeMap)
			throws OperationFailedException, GroupNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		
        try
        {
        	// Unlike the user methods, group methods pass the name straight to the client with no
        	// key translation.
        	client.storeGroupAttributes(groupName, attributeMap);
        }
        catch(OperationFailedException e)
        {
            if(e.getMessage().contains("timed out"))
            {
            	client.storeGroupAttributes(groupName, attributeMap);
            }
            else
            {
              throw e;
            }
        }
	}
	
	@Override
	public HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		// Results from all matching groups are merged with putAll. If two groups yield the same
		// key, the value from the group later in the search order wins.
		HashMap<String, BelvoLixID2FASettings> result = new HashMap<>();
		
		try
		{
			// Finds every group whose "belvolix.twofa" attribute contains "01"; start 0 and limit
			// -1 ask for all results.
			List<String> groupNames = client.searchGroupNames(Restriction.on(PropertyUtils.ofTypeString("belvolix.twofa")).containing("01"), 0, EntityQuery.ALL_RESULTS);
			for (String groupName : groupNames)
			{
				// Passes this wrapper's directory id, so the extracted mappings belong to this
				// directory.
				result.putAll(BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupName, this.getDirectoryId()));
			}
		}
		catch (OperationFailedException e)
		{
			if (e.getMessage().contains("timed out"))
			{
				// Entries added before the timeout stay in result. The retry's putAll replaces any
				// of them under the same keys and adds the rest.
				List<String> groupNames = client.searchGroupNames(Restriction.on(PropertyUtils.ofTypeString("belvolix.twofa")).containing("01"), 0, EntityQuery.ALL_RESULTS);
				for (String groupName : groupNames)
				{
					result.putAll(BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupName, this.getDirectoryId()));
				}
			}
			else
			{
				throw e;
			}
		}
		
		return result;
	}
	
	@Override
	public void deleteAllUserAttributesWithKey(String attributeKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException {
		// An empty prefix matches any value, so the search returns every user that has this
		// attribute at all, whatever it holds.
		PropertyRestriction<String> restrictionUser = Restriction.on(PropertyUtils.ofTypeString(attributeKey)).startingWith("");
		
		List<User> userlist;
		
		try
		{
			userlist = client.searchUsers(restrictionUser, 0, EntityQuery.ALL_RESULTS);
		}
		catch (OperationFailedException e)
		{
			if (e.getMessage().contains("timed out"))
			{
				userlist = client.searchUsers(restrictionUser, 0, EntityQuery.ALL_RESULTS);
			}
			else
			{
				throw e;
			}
		}
		
		// Removal runs one user at a time after the search completes. If a removal throws, the
		// loop stops, and users later in the list keep the attribute.
		for (com.atlassian.crowd.embedded.api.User user : userlist)
		{
			// The search yields usernames, but removeUserAttribute takes a user key, so each name
			// goes back through the data accessor.
			String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
			removeUserAttribute(userKey, attributeKey);
		}
	}
	
	@Override
	public void deleteAllGroupAttributesWithKey(String attributeKey) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
		// The same empty-prefix restriction, applied to groups. Group names from the search are
		// passed to removeGroupAttribute unchanged.
		PropertyRestriction<String> restrictionGroup = Restriction.on(PropertyUtils.ofTypeString(attributeKey)).startingWith("");
		
		List<String> groupList;
		
		try
		{
			groupList = client.searchGroupNames(restrictionGroup, 0, EntityQuery.ALL_RESULTS);
		}
		catch (OperationFailedException e)
		{
			if (e.getMessage().contains("timed out"))
			{
				groupList = client.searchGroupNames(restrictionGroup, 0, EntityQuery.ALL_RESULTS);
			}
			else
			{
				throw e;
			}
		}
		
		// As with users, a failure on one group leaves the groups after it untouched.
		for (String groupName : groupList)
		{
			removeGroupAttribute(groupName, attributeKey);
		}
	}
	
	@Override
    public List<String> findUsersWithAttributeMatchesValue(String keyOfValue, String valueToMatch) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		List<String> listOfMappings = new ArrayList<>();
		
		// exactlyMatching compares the whole stored value, so "abc" does not match a stored
		// "abcd".
		PropertyRestriction<String> restrictionUser = Restriction.on(PropertyUtils.ofTypeString(keyOfValue)).exactlyMatching(valueToMatch);
		
		List<User> userlist;
		
		try
		{
			userlist = client.searchUsers(restrictionUser, 0, EntityQuery.ALL_RESULTS);
		}
		catch (OperationFailedException e)
		{
			if (e.getMessage().contains("timed out"))
			{
				userlist = client.searchUsers(restrictionUser, 0, EntityQuery.ALL_RESULTS);
			}
			else
			{
				throw e;
			}
		}
		
		for (com.atlassian.crowd.embedded.api.User user : userlist)
		{
			String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
			// The key and directory id are joined by a colon, e.g. user key "JIRAUSER10100" in
			// directory 3 becomes "JIRAUSER10100:3".
			listOfMappings.add(userKey+":"+this.getDirectoryId());
		}
		
		return listOfMappings;
    }
	
	@Override
	public List<String> getActivatedFIDOMappings() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		List<String> listOfMappings = new ArrayList<>();
		
		// The eight exact values are every four-character string of 0s and 1s that ends in 1. Each
		// one needs its own search because a PropertyRestriction holds a single value.
		PropertyRestriction<String> restrictionUser1 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0001");
		PropertyRestriction<String> restrictionUser2 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0101");
		PropertyRestriction<String> restrictionUser3 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0011");
		PropertyRestriction<String> restrictionUser4 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("0111");
		PropertyRestriction<String> restrictionUser5 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1001");
		PropertyRestriction<String> restrictionUser6 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1101");
		PropertyRestriction<String> restrictionUser7 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1011");
		PropertyRestriction<String> restrictionUser8 = Restriction.on(PropertyUtils.ofTypeString("belvolix.activated")).exactlyMatching("1111");
		
		List<User> userlist = new ArrayList<>();
		
		try
		{
			// Results are appended in the order of the eight restrictions, and that order carries
			// into the returned mappings.
			userlist.addAll(client.searchUsers(restrictionUser1, 0, EntityQuery.ALL_RESULTS));
			userlist.addAll(client.searchUsers(restrictionUser2, 0, EntityQuery.ALL_RESULTS));
			userlist.addAll(client.searchUsers(restrictionUser3, 0, EntityQuery.ALL_RESULTS));
			userlist.addAll(client.searchUsers(restrictionUser4, 0, EntityQuery.ALL_RESULTS));
			userlist.addAll(client.searchUsers(restrictionUser5, 0, EntityQuery.ALL_RESULTS));
			userlist.addAll(client.searchUsers(restrictionUser6, 0, EntityQuery.ALL_RESULTS));
			userlist.addAll(client.searchUsers(restrictionUser7, 0, EntityQuery.ALL_RESULTS));
			userlist.addAll(client.searchUsers(restrictionUser8, 0, EntityQuery.ALL_RESULTS));
		}
		catch (OperationFailedException e)
		{
			// A timeout part way through leaves earlier results in the list, so they are cleared
			// before the retry runs all eight searches again.
			if (e.getMessage().contains("timed out"))
			{
				// Without this clear, users found before the timeout would be added a second time
				// by the repeated searches.
				userlist.clear();
				userlist.addAll(client.searchUsers(restrictionUser1, 0, EntityQuery.ALL_RESULTS));
				userlist.addAll(client.searchUsers(restrictionUser2, 0, EntityQuery.ALL_RESULTS));
				userlist.addAll(client.searchUsers(restrictionUser3, 0, EntityQuery.ALL_RESULTS));
				userlist.addAll(client.searchUsers(restrictionUser4, 0, EntityQuery.ALL_RESULTS));
				userlist.addAll(client.searchUsers(restrictionUser5, 0, EntityQuery.ALL_RESULTS));
				userlist.addAll(client.searchUsers(restrictionUser6, 0, EntityQuery.ALL_RESULTS));
				userlist.addAll(client.searchUsers(restrictionUser7, 0, EntityQuery.ALL_RESULTS));
				userlist.addAll(client.searchUsers(restrictionUser8, 0, EntityQuery.ALL_RESULTS));
			}
			else
			{
				throw e;
			}
		}
		
		for (com.atlassian.crowd.embedded.api.User user : userlist)
		{
			// Each found username is turned back into a user key before the mapping string is
			// built, the same as in findUsersWithAttributeMatchesValue.
			String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName());
			listOfMappings.add(userKey+":"+this.getDirectoryId());
		}
		
		return listOfMappings;
	}
}
