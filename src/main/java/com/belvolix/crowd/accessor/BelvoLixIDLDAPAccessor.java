package com.belvolix.crowd.accessor;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.SpringLDAPConnector;
import com.atlassian.crowd.directory.ldap.LDAPPropertiesMapper;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class contains all the methods needed to access the BelvoLixIDs from LDAP. */
public class BelvoLixIDLDAPAccessor {

	/** The logger */
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDLDAPAccessor.class);

	/** Fixed JNDI settings for the LDAP connection */
	private static String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private static String securityAuthType = "simple";
	
	/**
	 * Escape a value so that it can be inserted into an LDAP search filter.
	 * @param value the value to escape
	 * @return the escaped value, or the value itself if it is null
	 */
	private static String escapeLDAPFilterValue(String value){
		if (value == null){
			return value;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()){
			switch (c){
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\u0000': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/** Close the search enumeration and the context, where they were opened */
	private static void close(NamingEnumeration<SearchResult> enumeration, DirContext context){
		try { if (enumeration != null) enumeration.close(); } catch (NamingException e) {}
		try { if (context != null) context.close(); } catch (NamingException e) {}
	}
	
	/**
	 * Get the user object for the provided BelvoLix ID
	 * @param belvoLixID the BelvoLix ID to find user object for
	 * @return The user object the BelvoLix ID belongs to, or null if the BelvoLix ID does not belong to any user.
	 */
	public static User getUserForBelvoLixID(String belvoLixID){
		return getUserForBelvoLixIDNotSame(belvoLixID, null);
	}
	
	/**
	 * Get the user object for the provided BelvoLix ID and is not the same user as provided in sameUser parameter.
	 * @param belvoLixID the BelvoLix ID to find user object for
	 * @param sameUser in case you want to compare with a user that you already have.
	 * @return The user object the BelvoLix ID belongs to, or null if the BelvoLix ID does not belong to any user (or only the same user has the BelvoLix ID assigned) .
	 */
	public static User getUserForBelvoLixIDNotSame(String belvoLixID, String sameUser){
		//get an instance of the directory instance loader
		DirectoryInstanceLoader dirLoader = BelvoLixIDStaticAccessor.getDirectoryInstanceLoader();
		//instance of the directory manager
		DirectoryManager dirManager = BelvoLixIDStaticAccessor.getDirectoryManager();
		//the users BelvoLixID string
		String attributeBelvoLixID = BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr();
		
		// a list of all directories
		List<Directory> directories = dirManager.findAllDirectories();
		//in case the list is null -> return
		if (directories == null){
			logger.warn("Did not get a list of directories.");
			return null;
		}
		
		//run through every directory
		for (Directory dir : directories){
			if (dir.isActive()){
				long dirId = dir.getId();
				//check if this directory is an LDAP connector directory
				if (dir.getType().equals(DirectoryType.CONNECTOR)){
					DirContext context = null;
					NamingEnumeration<SearchResult> enumeration = null;
					try{
						// get the directory
						RemoteDirectory remoteDir = dirLoader.getDirectory(dir);
						//get the mapper for the ldap directory
						LDAPPropertiesMapper ldapPropertiesMapper =  ((SpringLDAPConnector)remoteDir.getAuthoritativeDirectory()).getLdapPropertiesMapper();
						//get directory properties
						String password = ldapPropertiesMapper.getPassword();
						String url = ldapPropertiesMapper.getConnectionURL();
						String username = ldapPropertiesMapper.getUsername();
						String filter = ldapPropertiesMapper.getUserFilter();
						String baseDN = ldapPropertiesMapper.getAttribute("ldap.basedn");
						//the users username string
						String attributeForName = ((SpringLDAPConnector)remoteDir.getAuthoritativeDirectory()).getLdapPropertiesMapper().getUserNameAttribute();
						//insert the belvolix id
						filter = "(&"+filter+"("+attributeBelvoLixID+"="+escapeLDAPFilterValue(belvoLixID)+"))";
						//the attributes to return
						String [] attribs = {attributeForName, attributeBelvoLixID};
						//get the environment
						Hashtable<String, String> env = new Hashtable<String, String>();
						env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
						env.put(Context.PROVIDER_URL, url);
						env.put(Context.SECURITY_AUTHENTICATION, securityAuthType);
						env.put(Context.SECURITY_PRINCIPAL, username);
						env.put(Context.SECURITY_CREDENTIALS, password);
						env.put(Context.REFERRAL, "follow");
						//initialize context
						context = new InitialDirContext(env);
						SearchControls ctrl = new SearchControls();
						//search the whole subtree below the base DN
						ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
						ctrl.setReturningAttributes(attribs);
						//get the enumeration from the ldap server
						enumeration = context.search(baseDN, filter, ctrl);
						while (enumeration.hasMore()){
							SearchResult result = enumeration.next();
							//get the user for the username
							User resultUser = dirManager.findUserByName(dirId, result.getAttributes().get(attributeForName).get().toString());
							//no dont compare
							if (sameUser == null){
								//return user
								return resultUser;
							} else {
								//only return a user other than sameUser
								if (!resultUser.getName().equals(sameUser)){
									return resultUser;
								}
							}
						}
					} catch (PartialResultException e){
						logger.debug("Received partial result exception. Return null.");
						return null;
					} catch (ClassCastException e){
						logger.debug("No Success in ClassCast, since directory is no LDAPDirectory for belvolix id " +  belvoLixID + " from directory with id "+ dirId);
					} catch (Exception e){
						logger.error("Cannot get user for belvolix id '"+belvoLixID+"' from directory with id "+ dirId + " from LDAP: " + e.getMessage(), e);
						continue;
					} finally {
						close(enumeration, context);
					}

				}
				
			}
		}
		return null;
	}
	
	/**
	 * Get all the mappings for the provided directory stored in LDAP
	 * @param dirid the ID of the directory
	 * @return map of usernames to their BelvoLix IDs
	 */
	public static HashMap<String, String[]> getMappingForDir(long dirid){
		//create a map for the result
		HashMap<String, String[]> resultMap = new HashMap<String, String[]>();
		//get an instance of the directory instance loader
		DirectoryInstanceLoader dirLoader = BelvoLixIDStaticAccessor.getDirectoryInstanceLoader();
		//instance of the directory manager
		DirectoryManager dirManager = BelvoLixIDStaticAccessor.getDirectoryManager();
		//the users BelvoLixID string
		String attributeBelvoLixID = BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr();
		DirContext context = null;
		NamingEnumeration<SearchResult> enumeration = null;
		
		try{
			Directory dir = dirManager.findDirectoryById(dirid);
			//check if this directory is an LDAP connector directory
			if (dir.getType().equals(DirectoryType.CONNECTOR)){
				// get the directory
				RemoteDirectory remoteDir = dirLoader.getDirectory(dir);
				//get the mapper for the ldap directory
				LDAPPropertiesMapper ldapPropertiesMapper =  ((SpringLDAPConnector)remoteDir.getAuthoritativeDirectory()).getLdapPropertiesMapper();
				//get directory properties
				String password = ldapPropertiesMapper.getPassword();
				String url = ldapPropertiesMapper.getConnectionURL();
				String username = ldapPropertiesMapper.getUsername();
				String filter = ldapPropertiesMapper.getUserFilter();
				String baseDN = ldapPropertiesMapper.getAttribute("ldap.basedn");
				//the users username string
				String attributeForName = ldapPropertiesMapper.getUserNameAttribute();
				//the attributes to return
				String [] attribs = {attributeForName, attributeBelvoLixID};
				//get the environment
				Hashtable<String, String> env = new Hashtable<String, String>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
				env.put(Context.PROVIDER_URL, url);
				env.put(Context.SECURITY_AUTHENTICATION, securityAuthType);
				env.put(Context.SECURITY_PRINCIPAL, username);
				env.put(Context.SECURITY_CREDENTIALS, password);
				env.put(Context.REFERRAL, "follow");
				//initialize context
				context = new InitialDirContext(env);
				SearchControls ctrl = new SearchControls();
				//search the whole subtree below the base DN
				ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
				ctrl.setReturningAttributes(attribs);
				//get the enumeration from the ldap server
				enumeration = context.search(baseDN, filter, ctrl);
				while (enumeration.hasMore()){
					SearchResult result = enumeration.next();
					//get attributes
					Attributes attributesObject = result.getAttributes();
					//in case we have no name or no BelvoLix ID skip this
					if (attributesObject.get(attributeForName) == null || attributesObject.get(attributeBelvoLixID) == null){
						continue;
					}
					//put the username with the secsignids into the map
					resultMap.put(attributesObject.get(attributeForName).get().toString(), BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(attributesObject.get(attributeBelvoLixID).get().toString()));
				}
			}
		} catch (PartialResultException e){ 
			logger.debug("Received partial result exception. Return the result map as filled until now.");
		} catch (ClassCastException e){
			logger.debug("No Success in ClassCast, since directory is no LDAPDirectory from directory with id " + dirid);
		} catch (Exception e){
			logger.error("Cannot get user mappings from directory with id "+ dirid + " from LDAP: " + e.getMessage(), e);
		} finally {
			close(enumeration, context);
		}
		
		return resultMap;
		
	}

	
	/**
	 * Check whether the BelvoLix ID is already assigned to another user in the directory
	 * @param secsignid the BelvoLix ID to check
	 * @param username the user the BelvoLix ID is meant for
	 * @param dir the directory to check
	 * @return array of {true, directory name, other username} if a duplicate was found, otherwise null
	 */
	public static Object[] checkDuplicates(String secsignid, String username, Directory dir){
		HashMap<String, String[]> mapping = getMappingForDir(dir);
		//check for duplicates
		for (Map.Entry<String, String[]> element : mapping.entrySet()){
			for (String idForUser : element.getValue()){
				if (secsignid.equalsIgnoreCase(idForUser)){
					//this is a duplicate ID for other user
					if (!username.equalsIgnoreCase(element.getKey())){
						Object[] duplicate = new Object[3];
						duplicate[0] = true;
						duplicate[1] = dir.getName();
						duplicate[2] = element.getKey();
						return duplicate;
					}
				}
			}
		}
		
		//no duplicate found
		return null;
	}
	
	/**
	 * Return the mapping for the provided user, or empty list if user does not have any mappings
	 * @param user the user to get mappings for
	 * @return list with mappings to the user, or empty list if user does not have any mappings
	 */
	public static String[] getBelvoLixIDsForUser(User user){
		long dirid = user.getDirectoryId();
		
		try {
			Directory dir =  BelvoLixIDStaticAccessor.getDirectoryManager().findDirectoryById(dirid);
			return getMappingForUser(user.getName(), dir);
		} catch (Exception e1) {
			logger.error("Cannot get BelvoLix IDs for user '"+user+"' in directory with ID "+dirid+": " + e1.getMessage(), e1);
			return new String[0];
		}
	}
	
	/**
	 * Return the mapping for the provided user, or empty string if user does not have any mappings.
	 * @param user the user to get mappings for
	 * @return string with the mappings of the user, or empty string if user does not have any mappings
	 */
	public static String getBelvoLixIDStringForUser(User user){
		long dirid = user.getDirectoryId();
		
		try {
			Directory dir =  BelvoLixIDStaticAccessor.getDirectoryManager().findDirectoryById(dirid);
			String [] result = getMappingForUser(user.getName(), dir);
			return BelvoLixIDMappingUtils.getBelvoLixIdString(result);
		} catch (Exception e1) {
			logger.error("Cannot get mappings for user '"+user+"' in directory with ID "+dirid+": " + e1.getMessage(), e1);
			return "";
		}
	}
	
	/**
	 * Get the mapping for the provide user from the provided directory
	 * @param user the user to get mappings for
	 * @param dir the directory to get mapping from
	 * @return an array of BelvoLixIDs for the user, or an empty array if an error or exception occured or the user does not have any mappings
	 */
	public static String[] getMappingForUser(String user, Directory dir){
		//create array for the result
		String[] belvoLixIDs = new String[0];
		//get an instance of the directory instance loader
		DirectoryInstanceLoader dirLoader = BelvoLixIDStaticAccessor.getDirectoryInstanceLoader();
		//the users BelvoLixID string
		String attributeBelvoLixID = BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr();
		DirContext context = null;
		NamingEnumeration<SearchResult> enumeration = null;
		
		try{
			//check if this directory is an LDAP connector directory
			if (dir.getType().equals(DirectoryType.CONNECTOR)){
				// get the directory
				RemoteDirectory remoteDir = dirLoader.getDirectory(dir);
				//get the mapper for the ldap directory
				LDAPPropertiesMapper ldapPropertiesMapper =  ((SpringLDAPConnector)remoteDir.getAuthoritativeDirectory()).getLdapPropertiesMapper();
				//get directory properties
				String password = ldapPropertiesMapper.getPassword();
				String url = ldapPropertiesMapper.getConnectionURL();
				String username = ldapPropertiesMapper.getUsername();
				String filter = ldapPropertiesMapper.getUserFilter();
				String baseDN = ldapPropertiesMapper.getAttribute("ldap.basedn");
				//the users username string
				String attributeForName = ldapPropertiesMapper.getUserNameAttribute();
				//insert the username
				filter = "(&"+filter+"("+attributeForName+"="+escapeLDAPFilterValue(user)+"))";
				//the attributes to return
				String [] attribs = {attributeForName, attributeBelvoLixID};
				//get the environment
				Hashtable<String, String> env = new Hashtable<String, String>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
				env.put(Context.PROVIDER_URL, url);
				env.put(Context.SECURITY_AUTHENTICATION, securityAuthType);
				env.put(Context.SECURITY_PRINCIPAL, username);
				env.put(Context.SECURITY_CREDENTIALS, password);
				env.put(Context.REFERRAL, "follow");
				//initialize context
				context = new InitialDirContext(env);
				SearchControls ctrl = new SearchControls();
				//search the whole subtree below the base DN
				ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
				ctrl.setReturningAttributes(attribs);
				//get the enumeration from the ldap server
				enumeration = context.search(baseDN, filter, ctrl);
				while (enumeration.hasMore()){
					SearchResult result = enumeration.next();
					//get attributes
					Attributes attributesObject = result.getAttributes();
					//in case we have no name or no BelvoLix ID skip this
					if (attributesObject.get(attributeForName) == null || attributesObject.get(attributeBelvoLixID) == null){
						continue;
					}
					//get the secsignids of the user
					belvoLixIDs = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(attributesObject.get(attributeBelvoLixID).get().toString());
				}
			}
		} catch (PartialResultException e){
			logger.debug("Received partial result exception. Return empty mapping.");
		} catch (ClassCastException e){
			logger.debug("No Success in ClassCast, since directory is no LDAPDirectory for user '"+user+"' in directory '" + dir);
		} catch (Exception e){
			logger.error("Could not get mappings for user '"+user+"' in directory '" + dir + "': " + e.getMessage(), e);
		} finally {
			close(enumeration, context);
		}
		//return the array of belvolix ids
		return belvoLixIDs;
	}

	/**
	 * Get all the mappings for the provided directory stored in LDAP
	 * @param dir the directory
	 * @return map of lower case usernames to their BelvoLix IDs
	 */
	public static HashMap<String, String[]> getMappingForDir(Directory dir){
		//create a map for the result
		HashMap<String, String[]> resultMap = new HashMap<String, String[]>();
		//get an instance of the directory instance loader
		DirectoryInstanceLoader dirLoader = BelvoLixIDStaticAccessor.getDirectoryInstanceLoader();
		//the users BelvoLixID string
		String attributeBelvoLixID = BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr();
		DirContext context = null;
		NamingEnumeration<SearchResult> enumeration = null;
		
		
		try{
			//check if this directory is an LDAP connector directory
			if (dir.getType().equals(DirectoryType.CONNECTOR)){
				// get the directory
				RemoteDirectory remoteDir = dirLoader.getDirectory(dir);
				//get the mapper for the ldap directory
				LDAPPropertiesMapper ldapPropertiesMapper =  ((SpringLDAPConnector)remoteDir.getAuthoritativeDirectory()).getLdapPropertiesMapper();
				//get directory properties
				String password = ldapPropertiesMapper.getPassword();
				String url = ldapPropertiesMapper.getConnectionURL();
				String username = ldapPropertiesMapper.getUsername();
				String filter = ldapPropertiesMapper.getUserFilter();
				String baseDN = ldapPropertiesMapper.getAttribute("ldap.basedn");
				//the users username string
				String attributeForName = ldapPropertiesMapper.getUserNameAttribute();
				//the attributes to return
				String [] attribs = {attributeForName, attributeBelvoLixID};
				//get the environment
				Hashtable<String, String> env = new Hashtable<String, String>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
				env.put(Context.PROVIDER_URL, url);
				env.put(Context.SECURITY_AUTHENTICATION, securityAuthType);
				env.put(Context.SECURITY_PRINCIPAL, username);
				env.put(Context.SECURITY_CREDENTIALS, password);
				env.put(Context.REFERRAL, "follow");
				//initialize context
				context = new InitialDirContext(env);
				SearchControls ctrl = new SearchControls();
				//search the whole subtree below the base DN
				ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
				ctrl.setReturningAttributes(attribs);
				//get the enumeration from the ldap server
				enumeration = context.search(baseDN, filter, ctrl);
				while (enumeration.hasMore()){
					SearchResult result = enumeration.next();
					//get attributes
					Attributes attributesObject = result.getAttributes();
					//in case we have no name or no BelvoLix ID skip this
					if (attributesObject.get(attributeForName) == null || attributesObject.get(attributeBelvoLixID) == null){
						continue;
					}
					//put the username with the secsignids into the map
					resultMap.put(attributesObject.get(attributeForName).get().toString().toLowerCase(), BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(attributesObject.get(attributeBelvoLixID).get().toString()));
				}
			}
		} catch (PartialResultException e){ 
			logger.debug("Received partial result exception. Return the result map as filled until now.");
		} catch (ClassCastException e){
			logger.debug("No Success in ClassCast, since directory is no LDAPDirectory in directory '" + dir);
		} catch (Exception e){
			logger.error("Could not get mappings for directory '"+ dir + "': " + e.getMessage(), e);
		} finally {
			close(enumeration, context);
		}

		return resultMap;

	}
	
	/** 
	 * Write the secsignid mappings to LDAP
	 * @param user The user as stored in LDAP to write mappings to
	 * @param belvoLixIdArray Array of BelvoLixIDs to write to LDAP
	 * @param directoryId The ID of the directory where to write to
	 * @throws NamingException if something goes wrong during the LDAP action
	 * @throws OperationFailedException if the directory operation fails
	 */
	public static void writeBelvoLixIDMappingsToLDAP(String user, String[] belvoLixIdArray, long directoryId) throws NamingException, OperationFailedException {
		logger.debug("Write mappings for user '"+user+"' in directoty with ID '"+directoryId+ " into LDAP.");
		// get a instance of the directory instance
		DirectoryInstanceLoader dirLoader = BelvoLixIDStaticAccessor.getDirectoryInstanceLoader();
		DirContext context = null;
		NamingEnumeration<SearchResult> enumeration = null;
		try {
			//get the directory of the user
			Directory dir =  BelvoLixIDStaticAccessor.getDirectoryManager().findDirectoryById(directoryId);
			//check if this directory is an LDAP connector directory
			if (dir.getType().equals(DirectoryType.CONNECTOR)){
				// get the directory
				RemoteDirectory remoteDir = dirLoader.getDirectory(dir);
				//get the mapper for the ldap directory
				LDAPPropertiesMapper ldapPropertiesMapper =  ((SpringLDAPConnector)remoteDir.getAuthoritativeDirectory()).getLdapPropertiesMapper();
				//get directory properties
				String password = ldapPropertiesMapper.getPassword();
				String url = ldapPropertiesMapper.getConnectionURL();
				String username = ldapPropertiesMapper.getUsername();
				String filter = ldapPropertiesMapper.getUserFilter();
				String baseDN = ldapPropertiesMapper.getAttribute("ldap.basedn");
				String distinguishedName = "distinguishedName";
				//insert the username
				filter = "(&"+filter+"("+ldapPropertiesMapper.getUserNameAttribute()+"="+escapeLDAPFilterValue(user)+"))";
				//get the environment
				Hashtable<String, String> env = new Hashtable<String, String>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
				env.put(Context.PROVIDER_URL, url);
				env.put(Context.SECURITY_AUTHENTICATION, securityAuthType);
				env.put(Context.SECURITY_PRINCIPAL, username);
				env.put(Context.SECURITY_CREDENTIALS, password);
				env.put(Context.REFERRAL, "follow");
				//initialize context
				context = new InitialDirContext(env);
				
				//the attributes to return
				String [] attribs = {distinguishedName};
				SearchControls ctrl = new SearchControls();
				//search the whole subtree below the base DN
				ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
				ctrl.setReturningAttributes(attribs);
				//get the enumeration from the ldap server
				enumeration = context.search(baseDN, filter, ctrl);
				if (enumeration.hasMore()){
					SearchResult result = enumeration.next();
					//get attributes
					Attributes attributesObject = result.getAttributes();
					// write the secsignids into LDAP
					ModificationItem[] mods = new ModificationItem[1];
					if (belvoLixIdArray != null && belvoLixIdArray.length >= 1){
						//secsignid array is not empty -> replace attribute
						String secsignidString = BelvoLixIDMappingUtils.getBelvoLixIdString(belvoLixIdArray);
						Attribute idMod =  new BasicAttribute(BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr(), secsignidString);
						mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, idMod);
					} else {
						//secsignid array is empty -> delete attributes
						Attribute idMod =  new BasicAttribute(BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr());
						mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, idMod);
					}
					context.modifyAttributes(attributesObject.get(distinguishedName).get().toString(), mods);
				}
			}
		} catch (PartialResultException e){
			logger.debug("Received partial result exception. Return the result map as filled until now.");
		} catch (ClassCastException e){
			logger.debug("No Success in ClassCast, since directory is no LDAPDirectory for writing user '"+user);
		} catch (Exception e){
			logger.error("Could not write mappings for user '"+user+"' into ldap: " + e.getMessage(), e);
			throw new OperationFailedException("Could not write mappings for user '"+user+"' into ldap: " + e.getMessage());
		} finally {
			close(enumeration, context);
		}


	}
	
}
