/*
 * Implements, for Crowd, the plugin's data-access contract. It reads directories, groups, users
 * and plugin settings through the DirectoryManager and other services fetched from
 * BelvoLixIDStaticAccessor, and it writes group memberships, attributes, audit entries and
 * notification mails. Groups travel between methods as mapping keys: the lower-cased name with
 * spaces turned into "___", a semicolon, then the directory id; BelvoLixIDMappingUtils reads those
 * keys back. The login methods build a UserAuthenticationContext and call the token authentication
 * manager by reflection, so either of two method signatures works, then place the token in an SSO
 * cookie whose name, path and domain logoutUser reuses to clear it. Redirect targets after login
 * are checked against the base URL host and the configured cookie domain, and the admin side adds
 * settings cleanup, group creation and a migration of older per-method attributes into single
 * attributes.
 */
package com.belvolix.crowd.accessor;

import com.atlassian.crowd.audit.AuditLogEntityType;
import com.atlassian.crowd.audit.AuditLogEventType;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.core.util.ConversionUtils;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.manager.application.ApplicationManagerException;
import com.atlassian.crowd.manager.audit.AuditService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.manager.mail.MailSendException;
import com.atlassian.crowd.manager.property.PropertyManagerException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationImpl;
import com.atlassian.crowd.model.audit.AuditLogChangesetEntity;
import com.atlassian.crowd.model.audit.AuditLogEntityEntity;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.model.token.Token;
import com.atlassian.crowd.model.token.TokenLifetime;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.crowd.util.BoundedCount;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.user.UserProfile;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDMappingExtractor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.crowd.BelvoLixIDCrowdException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * How to get the data from the underlying authentication method system 
 */
@Component
public class BelvoLixIDDataAccessor extends com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor{

	/**
	 * One logger shared by the whole class. Many failures below are logged and swallowed rather
	 * than rethrown, so the log is often the only trace of a missing directory, group, user or
	 * mail problem.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDDataAccessor.class);
	
	/**
	 * Spring builds this component without injecting anything. Services are fetched on demand from
	 * the static accessors, so those accessors must already be populated before any method here is
	 * called.
	 */
	@Autowired
	public BelvoLixIDDataAccessor() {
		// Do nothing
	}
	
	/**
	 * Decides from the host build number whether the running Crowd counts as new. Builds above
	 * 1425 give true and 1425 or below give false.
	 */
	@Override
	public final boolean isNewCrowd(){
		// Long.parseLong throws NumberFormatException if the build number is not purely numeric,
		// and that exception propagates to the caller. Example: "1426" gives true, "1425" gives
		// false.
		long build = Long.parseLong(BelvoLixIDCommonStaticAccessor.getApplicationProperties().getBuildNumber());
		if(build > 1425){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Collects a mapping key for every group in every active directory. Output order follows
	 * directory order, then the directory's search order, and the LinkedHashSet drops exact
	 * repeats while keeping that order.
	 */
	@Override
	public Set<String> getAllUserGroupsMappingKeys(){

		DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();

		// Get all Crowd directories
		List<Directory> dirs = localDirectoryManager.findAllDirectories();

		// Collect all user groups from all directories
		Set<String> _groupNames = new LinkedHashSet<String>();
		
		// findAllDirectories is null-checked here, so a missing list yields an empty set plus a
		// warning instead of a NullPointerException.
		if (dirs != null)
		{
			for (Directory directory : dirs)
			{
				// Inactive directories add no keys, so their groups never show up in the mapping
				// UI built from this set.
				if (directory.isActive())
				{
					// Get user groups from directory
					EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS);
					try {
						// Each name becomes a key such as "dev___team;5" for group "Dev Team" in
						// directory 5. Any exception in one directory is caught below, so the
						// remaining directories are still searched.
						List<String> groups = localDirectoryManager.searchGroups(directory.getId(), query);
		
						// Collect and add user groups
						for (String groupName : groups)
						{
							// Add user group to set
							_groupNames.add(groupName.toLowerCase().replace(" ", "___") + ";" +directory.getId());
						}
					} catch (Exception e) {
						// Logged at debug only, so a directory that fails this search drops out of
						// the result without any visible error.
						logger.debug("Could not get user groups for directory with ID " + directory.getId() + ". Skip directory and use next one. (" + e.getMessage() + ")");
					}
				}// ignore inactive dirs for groups
			}
		} else {
			logger.warn("Did not get a list of directories.");
		}

		return _groupNames;
	}
	
	/**
	 * Returns the mapping keys of every group the user belongs to in one directory, inherited
	 * memberships included, because the search follows nested group relationships.
	 */
	@Override
	public List<String> getGroupMappingKeysForUserKey(String userKey, long dirid) throws OperationFailedException {
		List<String> result = new ArrayList<String>();

		// parentsOf(user) asks for the groups that contain the named user. The key is converted to
		// a username first; in this class that conversion is the identity, so the key is used as
		// the name.
		MembershipQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
				.parentsOf(EntityDescriptor.user())
				.withName(getUsernameForUserKey(userKey))
				.returningAtMost(EntityQuery.ALL_RESULTS);
		// Collect all user groups from all directories
		List<String> groups = new ArrayList<String>();
		try {
			// If the directory id is unknown, the stack trace is printed and groups stays as the
			// empty list set above, so the method returns an empty result instead of failing.
			groups = BelvoLixIDStaticAccessor.getDirectoryManager().searchNestedGroupRelationships(dirid, query);
		} catch (DirectoryNotFoundException e) {
			e.printStackTrace();
		}
		// The raw group names are passed with the directory id to fixGroupListForDirIDAndEscape
		// before they reach the result.
		result.addAll(BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(groups, dirid));
		return result;
	}
	
	/**
	 * Returns only the active directories, in the order findAllDirectories gives them. Many loops
	 * in this class use this list, so inactive directories are skipped in those flows.
	 */
	@Override
	public List<Directory> getAllDirectories() {

		List<Directory> activatedDirs = new ArrayList<Directory>();
		List<Directory> allDirs =  BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
		for (Iterator<Directory> iter = allDirs.iterator(); iter.hasNext(); ) {
			Directory directory = iter.next();
			if(directory.isActive()){
				activatedDirs.add(directory);
			}
		}
		return activatedDirs;
	}
	
	/**
	 * Lists the usernames of a group's members in one directory. Because the search walks nested
	 * relationships, users who belong through a child group are included too.
	 */
	@Override
	public Collection<String> findGroupMembersUsernames(long dirID, String groupname) throws DirectoryNotFoundException, OperationFailedException{

	      // childrenOf(group) with withName selects the users under the named group, starting at
	      // offset 0 with no upper limit.
	      MembershipQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
	        .childrenOf(EntityDescriptor.group())
	        .withName(groupname)
	        .startingAt(0)
	        .returningAtMost(EntityQuery.ALL_RESULTS);
	      
	      DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
	      return localDirectoryManager.searchNestedGroupRelationships(dirID, query);
	}
	
	/**
	 * Returns every username in one directory as plain strings, with no paging limit. Directory
	 * and operation failures propagate to the caller.
	 */
	@Override
	public Collection<String> findAllUsernames(long dirID) throws DirectoryNotFoundException, OperationFailedException{
		

		EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
				.startingAt(0)
				.returningAtMost(EntityQuery.ALL_RESULTS);

	    DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
	    return localDirectoryManager.searchUsers(dirID, query);
	}
	
	/**
	 * Looks up the user by name in the given directory and returns its email. The parameter named
	 * username is the name passed to findUserByName; a missing user throws UserNotFoundException.
	 */
	@Override
	public String getEmailForUserKey(String username, long dirid) throws UserNotFoundException, ApplicationNotFoundException, OperationFailedException, DirectoryNotFoundException {
		return BelvoLixIDStaticAccessor.getDirectoryManager().findUserByName(dirid, username).getEmailAddress();
	}
	
	/**
	 * Resets the plugin: removes its global settings, deletes the five plugin groups in each
	 * directory, then clears user, local and group 2FA data through BelvoLixIDMappingExtractor.
	 */
	@Override
	public void deleteAllOptionsAndMappings(){
		// Global plugin settings are shared by the whole instance, so these removals affect every
		// user and directory at once.
		PluginSettings globalPluginSettings = BelvoLixIDStaticAccessor.getPluginSettingsFactory().createGlobalSettings();

		globalPluginSettings.remove("com.belvolix.allow.user.create");
		globalPluginSettings.remove("com.belvolix.allow.user.existing");
		globalPluginSettings.remove("com.belvolix.androidUrl");
		globalPluginSettings.remove("com.belvolix.crowdurl");
		globalPluginSettings.remove("com.belvolix.companyname");
		globalPluginSettings.remove("com.belvolix.customlogin");
		globalPluginSettings.remove("com.belvolix.customlogo");
		globalPluginSettings.remove("com.belvolix.basicauth");

		globalPluginSettings.remove("com.belvolix.idserverurl.fallback");
		globalPluginSettings.remove("com.belvolix.autofillusername");
		globalPluginSettings.remove("com.belvolix.autofillmail");
		globalPluginSettings.remove("com.belvolix.autofillusernamecompany");
		globalPluginSettings.remove("com.belvolix.autofillpattern");
		globalPluginSettings.remove("com.belvolix.autofillpatternpattern");

		globalPluginSettings.remove("com.belvolix.firststart");
		globalPluginSettings.remove("com.belvolix.gitaccess.2fa.enabled");
		globalPluginSettings.remove("com.belvolix.gitaccess.block.user.without.secsignid");
		globalPluginSettings.remove("com.belvolix.gitaccess.enabled.for.group");
		globalPluginSettings.remove("com.belvolix.gitaccess.ipsafezone.enabled");
		globalPluginSettings.remove("com.belvolix.gitaccess.new2fa.required.after.hours");
		globalPluginSettings.remove("com.belvolix.gitaccess.protect.read.commands");
		globalPluginSettings.remove("com.belvolix.idserverurl");
		globalPluginSettings.remove("com.belvolix.iOSUrl");
		globalPluginSettings.remove("com.belvolix.ldapattr");
		globalPluginSettings.remove("com.belvolix.ldapenable");
		globalPluginSettings.remove("com.belvolix.logincolor");
		globalPluginSettings.remove("com.belvolix.logintitle");
		globalPluginSettings.remove("com.belvolix.loginsubtitle");
		globalPluginSettings.remove("com.belvolix.hidepasswordlesslink");
		globalPluginSettings.remove("com.belvolix.macOSUrl");
		globalPluginSettings.remove("com.belvolix.mailotp");
		globalPluginSettings.remove("com.belvolix.noaccesspass");
		globalPluginSettings.remove("com.belvolix.otpauth");
		globalPluginSettings.remove("com.belvolix.passwordless");
		globalPluginSettings.remove("com.belvolix.pinuser");
		globalPluginSettings.remove("com.belvolix.pinpassword");
		globalPluginSettings.remove("com.belvolix.resetcrowd");
		globalPluginSettings.remove("com.belvolix.safezone");
		globalPluginSettings.remove("com.belvolix.safezonerange");
		globalPluginSettings.remove("com.belvolix.secsignauth");
		globalPluginSettings.remove("com.belvolix.secsignid");
		globalPluginSettings.remove("com.belvolix.servicedesk");
		globalPluginSettings.remove("com.belvolix.servicedesk.2fa");
		globalPluginSettings.remove("com.belvolix.servicename");
		globalPluginSettings.remove("com.belvolix.sessiontimeout");
		globalPluginSettings.remove("com.belvolix.sessiontimeout.duration");
		globalPluginSettings.remove("com.belvolix.synchid");
		globalPluginSettings.remove("com.belvolix.synchwrite");
		globalPluginSettings.remove("com.belvolix.totp");
		globalPluginSettings.remove("com.belvolix.twostep");
		globalPluginSettings.remove("com.belvolix.crowdnewlogin");
		globalPluginSettings.remove("com.belvolix.trustdevice");
		globalPluginSettings.remove("com.belvolix.trustdevice.duration");
		globalPluginSettings.remove("com.belvolix.userchange");
		globalPluginSettings.remove("com.belvolix.userestore");
		globalPluginSettings.remove("com.belvolix.windowsUrl");
		globalPluginSettings.remove("com.belvolix.writeldap");
		
		// These two keys, unlike the others, carry no "com.belvolix." prefix and are removed
		// separately.
		globalPluginSettings.remove("fixFor4_5_0_groups_started");
		globalPluginSettings.remove("fixFor4_5_0_groups_done");

		// findAllDirectories includes inactive directories here, unlike getAllDirectories, so the
		// groups are removed from them as well.
		try {
			List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
			for (Directory directory : dirs) {
				
				// Each removal has its own try so that a missing or read-only group in one
				// directory does not stop the remaining removals. All five failures are silently
				// ignored.
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "PasswordlessAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SASecSignIDAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SAMailOTPAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SATOTPAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SAFIDOAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
			}
			// These extractor calls run only after the directory loop finishes. If listing the
			// directories or one of them throws, the exception goes to the outer catches and the
			// stored 2FA data is left in place.
			BelvoLixIDMappingExtractor.deleteAllUser2FASettings();
			BelvoLixIDMappingExtractor.deleteLocalMappings();
			BelvoLixIDMappingExtractor.deleteAllGroup2FASettings();

		} catch (DirectoryPermissionException e) {
		} catch (OperationFailedException e) {
		} catch (UserNotFoundException e) {
			e.printStackTrace();
		} catch (InvalidAuthenticationException e) {
			e.printStackTrace();
		} catch (ApplicationPermissionException e) {
			e.printStackTrace();
		} catch (DirectoryNotFoundException e) {
			e.printStackTrace();
		} catch (GroupNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a diagnostic dump of the current options as "key : value" entries. Values come from
	 * BelvoLixIDCommonStaticAccessor and getBaseUrl, and the used directory types are listed at
	 * the end.
	 */
	@Override
	public String getAllOptionsAsString() {
		StringBuilder answer = new StringBuilder();
		
		// Each entry ends with "%0A", the percent-encoded line feed, rather than a literal
		// newline, so the whole dump stays on one line until it is decoded.
		answer.append("com.belvolix.idserverurl : " + BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl() + "%0A");
		answer.append("com.belvolix.usefallback : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getUseFallback()) + "%0A");
		answer.append("com.belvolix.idserverurl.fallback : " + BelvoLixIDCommonStaticAccessor.getFallbackBelvoLixIdServerUrl() + "%0A");

		answer.append("com.belvolix.companyname : " + BelvoLixIDCommonStaticAccessor.getCompanyName() + "%0A");
		answer.append("com.belvolix.servicename : " + BelvoLixIDCommonStaticAccessor.getServiceName() + "%0A");
		
		// getBaseUrl returns an empty string when the property manager fails, so this entry can
		// show an empty value.
		answer.append("com.belvolix.cachedbaseurl : " + getBaseUrl() + "%0A");

		answer.append("com.belvolix.userestore : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getUseRestore()) + "%0A");
		answer.append("com.belvolix.noaccesspass : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getNoAccessPass()) + "%0A");
		answer.append("com.belvolix.hidepasswordlesslink : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getHidePasswordlessLink()) + "%0A");
		
		answer.append("com.belvolix.groups.created : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getGroupsCreated()) + "%0A");
		answer.append("com.belvolix.inform.admin : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getInformAdmin()) + "%0A");
		answer.append("com.belvolix.inform.group : " + BelvoLixIDCommonStaticAccessor.getInformGroup() + "%0A");
		answer.append("com.belvolix.observe.group : " + BelvoLixIDCommonStaticAccessor.getObserveGroup() + "%0A");
		answer.append("com.belvolix.inform.user : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getInformUser()) + "%0A");

		answer.append("com.belvolix.autofillusername : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getAutoFillUsername()) + "%0A");
		answer.append("com.belvolix.autofillusernamecompany : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany()) + "%0A");
		answer.append("com.belvolix.autofillmail : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getAutoFillMail()) + "%0A");
		answer.append("com.belvolix.autofillpattern : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getAutoFillPattern()) + "%0A");
		answer.append("com.belvolix.autofillpatternpattern : " + BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern() + "%0A");

		answer.append("com.belvolix.allow.user.create : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getAllowUserCreate()) + "%0A");
		answer.append("com.belvolix.allow.user.existing : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getAllowUserExisting()) + "%0A");

		answer.append("com.belvolix.basicauth : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.isBasicAuthDisabled()) + "%0A");
		answer.append("com.belvolix.accesstoken : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.isAccessTokenDisabled()) + "%0A");
		answer.append("com.belvolix.whitelist : " + BelvoLixIDCommonStaticAccessor.getWhiteList() + "%0A");

		answer.append("com.belvolix.safezone : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getSafeZone()) + "%0A");
		answer.append("com.belvolix.safezonerange : " + BelvoLixIDCommonStaticAccessor.getIPRanges() + "%0A");

		answer.append("com.belvolix.userchange : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getUserChange()) + "%0A");
		
		answer.append("com.belvolix.customlogin : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getCustomLogin()) + "%0A");
		answer.append("com.belvolix.logincolor : " + BelvoLixIDCommonStaticAccessor.getLoginColor() + "%0A");

		answer.append("com.belvolix.crowdnewlogin : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin()) + "%0A");
		
		answer.append("com.belvolix.logintitle : " + BelvoLixIDCommonStaticAccessor.getLoginTitle() + "%0A");
		answer.append("com.belvolix.loginsubtitle : " + BelvoLixIDCommonStaticAccessor.getLoginSubtitle() + "%0A");

		answer.append("com.belvolix.customlogo : " + BelvoLixIDCommonStaticAccessor.getCustomLogo() + "%0A");

		// session timeout
		answer.append("com.belvolix.sessiontimeout : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getSessionTimeoutEnabled()) + "%0A");
		// Integer.valueOf only boxes the primitive duration so it concatenates like the Boolean
		// entries.
		answer.append("com.belvolix.sessiontimeout.duration : " + Integer.valueOf(BelvoLixIDCommonStaticAccessor.getSessionTimeoutDuration()) + "%0A");

		answer.append("com.belvolix.trustdevice : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled()) + "%0A");
		answer.append("com.belvolix.trustdevice.duration : " + Integer.valueOf(BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration()) + "%0A");

		answer.append("com.belvolix.localenable : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getLocalEnable()) + "%0A");
		answer.append("com.belvolix.ldapenable : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getLDAPEnable()) + "%0A");
		answer.append("com.belvolix.ldapattr : " + BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr() + "%0A");
		answer.append("com.belvolix.writeldap : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable()) + "%0A");

		answer.append("com.belvolix.belvolix.enabled : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()) + "%0A");
		answer.append("com.belvolix.fido.enabled : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()) + "%0A");
		answer.append("com.belvolix.totp.enabled : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()) + "%0A");
		answer.append("com.belvolix.mailotp.enabled : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()) + "%0A");
		answer.append("com.belvolix.passwordless.enabled : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()) + "%0A");

		// getApplication in this class returns "Crowd", so this block is appended after the
		// general entries.
		if(getApplication().equals("Crowd")){
			answer.append("com.belvolix.localenable : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getLocalEnable()) + "%0A");
			answer.append("com.belvolix.ldapenable : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getLDAPEnable()) + "%0A");
			answer.append("com.belvolix.ldapattr : " + BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr() + "%0A");
			answer.append("com.belvolix.writeldap : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable()) + "%0A");
		}

		if(getApplication().equals("Jira")){
			answer.append("com.belvolix.servicedesk.2fa : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getServiceDesk2FA()) + "%0A");
			answer.append("com.belvolix.servicedeskgroup : " + BelvoLixIDCommonStaticAccessor.getServiceDeskGroups() + "%0A");
			answer.append("com.belvolix.servicedesk : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getServiceDesk()) + "%0A");
		}
		if(getApplication().equals("Bitbucket")){
			answer.append("com.belvolix.gitaccess.2fa.enabled : " + BelvoLixIDCommonStaticAccessor.getGitAccessSecuredBy2FA() + "%0A");
			answer.append("com.belvolix.gitaccess.enabled.for.group : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getGitAccessEnabledForGroups()) + "%0A");
			answer.append("com.belvolix.gitaccess.ipsafezone.enabled : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getGitAccessIPSafeZoneEnabled()) + "%0A");
			answer.append("com.belvolix.gitaccess.new2fa.required.after.hours : " + BelvoLixIDCommonStaticAccessor.getGitAccessNew2FARequiredAfterHours() + "%0A");
			answer.append("com.belvolix.gitaccess.protect.read.commands : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getGitAccessProtectReadAccessBy2FA()) + "%0A");
		}

		// The directory section lists the type name of each active directory followed by a comma,
		// for example "Used directories: {INTERNAL,CONNECTOR,}%0A".
		answer.append("Used directories: {");
		
		List<Directory> dirs = getAllDirectories();
		
		for (Directory directory : dirs) {
			answer.append(directory.getType().name()+",");
		}
		
		answer.append("}%0A");
		
		return answer.toString(); 
	}

	/**
	 * Finds a user by name in one directory. Both the runtime and the checked
	 * UserNotFoundException, as well as DirectoryNotFoundException, end in a null return, so
	 * callers must handle null.
	 */
	@Override
	public User getUserForKey(String userKey, long dirid) throws OperationFailedException
	{
		try{
			// The key is passed straight in as the username, which matches getUsernameForUserKey
			// returning the key unchanged.
			return BelvoLixIDStaticAccessor.getDirectoryManager().findUserByName(dirid,userKey);
		}catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
		} catch (DirectoryNotFoundException e) {
		} catch (UserNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * User keys and usernames are the same string in this class, so this mapping and its reverse
	 * below are both the identity.
	 */
	@Override
    public String getUserKeyForUsername(String username) {
    	return username;
    }
    
	@Override
    public String getUsernameForUserKey(String userKey) {
    	return userKey;
    }
    
	/**
	 * Resolves the user behind the current request from the SAL user manager. It returns null when
	 * nobody is logged in or the lookup fails.
	 */
	@Override
	public User getUserCurrentlyLoggedIn()
	{
		UserProfile userProfile = BelvoLixIDStaticAccessor.getUserManager().getRemoteUser();
		
		if (userProfile != null)
		{
			try {
				// The profile's user key string is resolved application-wide via
				// getUserForKeyFirst rather than in a specific directory; that method can also
				// return null.
				return getUserForKeyFirst(userProfile.getUserKey().getStringValue()); 
			} catch (OperationFailedException e) {
				logger.debug("Could not get admin user: " + e.getLocalizedMessage());
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Fixed application name. getAllOptionsAsString compares it with other names to decide which
	 * extra entries to add.
	 */
	@Override
	public String getApplication()
	{
		return "Crowd";
	}
	
	/**
	 * Returns one page of group mapping keys for a directory, ten per page, with page numbers
	 * starting at 1.
	 */
	@Override
	public List<String> getGroups(int page, long dirid) throws DirectoryNotFoundException, OperationFailedException{
		DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
		
		// Page size 10 matches getPagesGroup and findPageForGroup, so page numbers from those
		// methods line up with this listing.
		int userPerPage = 10;
		// Collect all user groups from all directories
		Set<String> _groupNames = new LinkedHashSet<String>();
			// Offset is (page-1)*10, so page 1 starts at 0 and page 3 at 20. Page 0 would yield a
			// negative offset.
			EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).startingAt((page-1)*userPerPage).returningAtMost(userPerPage);
			List<String> groups;
			try {
				groups = localDirectoryManager.searchGroups(dirid, query);
				// Names become keys the same way as in getAllUserGroupsMappingKeys, for example
				// "Dev Team" in directory 7 becomes "dev___team;7".
				for (String groupName : groups)
				{
					// Add user group to set
					_groupNames.add(groupName.toLowerCase().replace(" ", "___") + ";" + dirid);
				}
			} catch (Exception e) {
				// Any search failure is logged at debug and results in an empty page rather than
				// an exception, even though the signature declares checked exceptions.
				logger.debug("Could not get user groups for directory with ID " + dirid + ". Skip directory and use next one. (" + e.getMessage() + ")");
			}
			
			
		
		// Copying into an ArrayList keeps the set's insertion order, which is the directory's
		// search order for that page.
		return new ArrayList<String>(_groupNames);
	}

	/**
	 * Counts the pages needed to show all groups of a directory at ten per page, by fetching every
	 * group name and rounding the count up.
	 */
	@Override
	public int getPagesGroup(long dirid) throws DirectoryNotFoundException, OperationFailedException{
		DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();

		int groupsPerPage = 10;

		EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
				.startingAt(0)
				.returningAtMost(EntityQuery.ALL_RESULTS);
		List<String> groups;
		try {
			groups = localDirectoryManager.searchGroups(dirid, query);
			// Ceiling division: 20 groups give 20/10 = 2 pages, while 23 groups give 23/10 + 1 =
			// 3. No groups give 0 pages, as does a failing search.
			if(groups.size()%groupsPerPage==0){
				return groups.size()/groupsPerPage;
			}else{
				return groups.size()/groupsPerPage + 1 ;
			}
		} catch (Exception e) {
			logger.debug("Could not get user groups for directory with ID " + dirid + ". Skip directory and use next one. (" + e.getMessage() + ")");
			return 0;
		}

	}
	

    /**
     * Reads the version of the installed plugin with key "com.belvolix.belvolix-crowd" from the
     * plugin accessor. If that key is not installed, getPlugin yields nothing to read from.
     */
    @Override
    public String getVersion()
    {
		return BelvoLixIDStaticAccessor.getPluginAccessor().getPlugin("com.belvolix.belvolix-crowd").getPluginInformation().getVersion();
    }
    
    /**
     * Builds the admin console link for a user from the base URL, the user's name and directory
     * id. The name is inserted as is, without URL encoding.
     */
    @Override
    public String getUserProfileLink(User appUser, String baseUrl)
    {
        return baseUrl + "/console/secure/user/view!execute.action?name="+ appUser.getName() + "&directoryID=" + appUser.getDirectoryId();
    }
    
    /**
     * Returns one page of ten direct members of a group. Unlike findGroupMembersUsernames, it uses
     * direct relationships, so members who belong only through nested groups are left out.
     */
    @Override
	public List<User> getUsersByGroup(long dirid, String groupName, int page) throws DirectoryNotFoundException, OperationFailedException{
		int userPerPage = 10;
		
		// Offset 10*(page-1) with a limit of 10: page 2 covers members 10 through 19 in the
		// directory's order.
		MembershipQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.childrenOf(EntityDescriptor.group())
				.withName(groupName)
				.startingAt(userPerPage*(page-1))
				.returningAtMost(userPerPage);

		DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
		List<User> result = new ArrayList<User>();
		// The result list is copied into a fresh ArrayList below so the caller gets its own
		// mutable list.
		List<User> users = localDirectoryManager.searchDirectGroupRelationships(dirid, query);

		
		for (User user : users)
		{
			result.add(user);
		}

		return result;
	}
    
    /**
     * Searches every active directory for users whose username, or whose custom string attribute,
     * contains the search key. It returns the merged users sorted by name, ignoring case.
     */
    @Override
	public List<User> getUsersBySearchKey(String _searchKey) throws DirectoryNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException{
		// A LinkedHashSet merges the two queries, so a user matched by both username and attribute
		// appears once, as far as User equality identifies them.
		Set<User> _searchUsersSet = new LinkedHashSet<User>();

		// Get all Crowd directories
		DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
		List<Directory> dirs = localDirectoryManager.findAllDirectories();
		
		// Collect all usernames from all directories
		EntityQuery<User> queryWithUserName = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.on(UserTermKeys.USERNAME).containing(_searchKey))
				.startingAt(0)
				.returningAtMost(EntityQuery.ALL_RESULTS);
		
		// The second query uses the same substring match on a custom string attribute, so users
		// can also be found by the value stored there.
		EntityQuery<User> queryWithBelvoLixId = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.on(PropertyUtils.ofTypeString("secsignid")).containing(_searchKey))
				.startingAt(0)
				.returningAtMost(EntityQuery.ALL_RESULTS);
    			
		// A null directory list yields an empty result and an error log entry instead of an
		// exception.
		if (dirs != null)
		{
			for (Directory dir : dirs)
			{
				if (dir.isActive())
				{
					// Get long value from integer
					long directoryID = dir.getId().longValue();
					
					// Add all users from directory
					_searchUsersSet.addAll(localDirectoryManager.searchUsers(directoryID, queryWithUserName));
					// Both searches run per active directory. Users with the same name in two
					// directories are different User objects and both stay in the result.
					_searchUsersSet.addAll(localDirectoryManager.searchUsers(directoryID, queryWithBelvoLixId));
				}
			}
		} else {
			logger.error("Did not get a list of directories.");
		}
		
		List<User> users = new ArrayList<User>(_searchUsersSet);
		if(users.size()!= 0){
		
			// Sort key is the lower-cased name, so "alice" comes before "Bob". Null entries are
			// ordered after all others.
			Collections.sort(users, new Comparator<User>() {
			    @Override
			    public int compare(User user1, User user2) {
			    	if (user1 == null) return 1;
			        if (user2 == null) return -1;
			        return user1.getName().toLowerCase().compareTo(user2.getName().toLowerCase());
			    }
			});
		}
		
		return users;
	}
    
    /**
     * Returns the number of ten-member pages for a group's direct members, matching the paging of
     * getUsersByGroup.
     */
    @Override
	public long getPagesForGroup(long _chosenDir, String _groupName) throws DirectoryNotFoundException, OperationFailedException{
    	int userPerPage = 10;
    	// assume we never have a directory with more than 1000 users
		BoundedCount count = BelvoLixIDStaticAccessor.getDirectoryManager().countDirectMembersOfGroup(_chosenDir, _groupName, 1000);
		// Ceiling division: 25 members give 25/10 + 1 = 3 pages, while 30 members give exactly 3.
		if(count.getCount()%userPerPage==0){
			return count.getCount()/userPerPage;
		}else{
			return count.getCount()/userPerPage+1;
		}
	}
    
    /**
     * This implementation reports every user as changeable regardless of directory type.
     */
    @Override
    public boolean isChangeable(User user)
    {
        return true;
    }
    
    @Override
	public void updateAllMappings(boolean synchronizable, boolean synchwrite) throws DirectoryPermissionException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, com.atlassian.crowd.exception.runtime.OperationFailedException, OperationNotPermittedException{
	}

	/**
	 * Returns the configured base URL of the instance. On PropertyManagerException it returns an
	 * empty string, so links built from it become relative paths such as "/console/...".
	 */
	@Override
	public String getBaseUrl(){
		try {
			return BelvoLixIDStaticAccessor.getPropertyManager().getBaseUrl().toString();
		} catch (PropertyManagerException e) {
			logger.error("PropertyManagerException on getBaseUrl");
			return "";
		}
	}

	/**
	 * Writing is possible when local storage is enabled or writing to LDAP is enabled; either flag
	 * alone is enough.
	 */
	@Override
	public Boolean canWrite(){
		return BelvoLixIDCommonStaticAccessor.getLocalEnable() || BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable();
	}

	/**
	 * Looks a user up application-wide through the application named "crowd" instead of a single
	 * directory. Not-found and missing-application cases are logged and give null.
	 */
	@Override
	public User getUserForKeyFirst(String userKey) throws OperationFailedException {
		try {
			// findByName throws ApplicationNotFoundException if no application named "crowd"
			// exists, which leads to the null return below.
			Application app = BelvoLixIDStaticAccessor.getApplicationManager().findByName("crowd");
			return BelvoLixIDStaticAccessor.getApplicationService().findUserByName(app, userKey);
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			logger.error("UserNotFoundException on getCrowdUserForUsernameFirst");
			e.printStackTrace();
		} catch (ApplicationNotFoundException e) {
			logger.error("ApplicationNotFoundException on getCrowdUserForUsernameFirst");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on getCrowdUserForUsernameFirst");
			e.printStackTrace();
		} 

		return null;
	}
	
	@Override
	public void changeToDirID() {
	}

	/**
	 * Builds the map handed to the login authenticator: the request itself, the return target and
	 * the base URL used as the login URL.
	 */
	@Override
	public HashMap<String, Object> getAuthenticatorContextMap(HttpServletRequest httpServletReq){
		HashMap<String, Object> authenticatorContext = new HashMap<String, Object>();
		authenticatorContext.put("req", httpServletReq);
		String returnUrl = httpServletReq.getParameter("returnUrl");
		// An absent or empty returnUrl parameter falls back to os_destination, which may also be
		// null.
		if(returnUrl==null||returnUrl.length()<1){
			returnUrl = httpServletReq.getParameter("os_destination");
		}
		String crowdLoginUrl = getBaseUrl();
		// The same return target is stored under three keys, so consumers reading returnUrl,
		// os_destination or originalurl all see one value.
		authenticatorContext.put("returnUrl", returnUrl);
		authenticatorContext.put("loginUrl", crowdLoginUrl);
		authenticatorContext.put("os_destination", returnUrl);
		authenticatorContext.put("originalurl", returnUrl);
		return authenticatorContext;
	}

	/**
	 * Authenticates a user with the password from the request and, on success, sets the SSO token
	 * cookie. It returns "success", "failed", or "auth_error_type" when the credential has
	 * expired.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public String loginWithUsernameAndPassword(final HttpServletRequest request, HttpServletResponse response, ServletContext servletContext){

		logger.debug("loginWithUsernameAndPassword started");

		// The username comes from the request parameters via getUserNameFromRequest; without one,
		// the method stops before any authentication is tried.
		String username = getUserNameFromRequest(request);
		if(username == null){
			return "failed";
		}
		logger.debug("username is "+username);
		
		// The password is read from its own parameter; a null password is passed on unchanged into
		// the credential.
		String password = request.getParameter("belvolix_os_password");

		User user;
		try {
			// The user is resolved application-wide so that the context uses the stored name,
			// which may differ from the typed name in case or whitespace.
			user = getUserForKeyFirst(username);
		} catch (OperationFailedException e1) {
			return "failed";
		}
		if(user == null){
			return "failed";
		}
		
		logger.debug("user for username "+username+": "+user.toString());

		// The context targets the "crowd" application and carries an unencrypted
		// PasswordCredential, as the false flag shows.
		UserAuthenticationContext userAuthContext = new UserAuthenticationContext();
		userAuthContext.setApplication("crowd");
		userAuthContext.setName(user.getName());
		userAuthContext.setCredential(new PasswordCredential(password, false));
		
		ValidationFactor[] factors;
		// Header lookup through HttpServletRequest is case-insensitive. With a forwarded header
		// present, the context gets two validation factors, the remote address and the forwarded
		// value; otherwise only the remote address.
		if(request.getHeader("X-FORWARDED-FOR") != null){
			factors = new ValidationFactor[2];
			factors[0] = new ValidationFactor(ValidationFactor.REMOTE_ADDRESS, request.getRemoteAddr());
			
			// Repeats the outer check, so factors[1] is set whenever this branch runs.
			if(request.getHeader("X-FORWARDED-FOR") != null){
				factors[1] = new ValidationFactor("X-Forwarded-For", request.getHeader("X-FORWARDED-FOR"));
				logger.debug("Found ForwardedFor "+ request.getHeader("X-FORWARDED-FOR") + " as ValidationFactor for username "+username);
			}
		}else{
			factors = new ValidationFactor[1];
			factors[0] = new ValidationFactor(ValidationFactor.REMOTE_ADDRESS, request.getRemoteAddr());
		}
		
		userAuthContext.setValidationFactors(factors);
		Token token = null;
		
		logger.debug("ValidationFactor.REMOTE_ADDRESS is "+request.getRemoteAddr()+ " for username "+username);
		
		// The token manager is called by reflection because the authenticateUser signature differs
		// between Crowd versions: one takes the Application, the other does not.
		Class tAMClass = BelvoLixIDStaticAccessor.getTokenAuthenticationManager().getClass();
		try {
			// The three-argument form (Application, context, lifetime) is tried first. getMethod
			// throws NoSuchMethodException when it is absent, which switches to the two-argument
			// form below.
			java.lang.reflect.Method authold = tAMClass.getMethod("authenticateUser", new Class[]{Application.class,UserAuthenticationContext.class,TokenLifetime.class});
			token = (Token) authold.invoke(BelvoLixIDStaticAccessor.getTokenAuthenticationManager(), new Object[]{BelvoLixIDStaticAccessor.getApplicationManager().findByName("crowd"),userAuthContext,TokenLifetime.USE_DEFAULT});
			logger.debug("oldMethod worked for username "+username+" and generated token: "+token);
		} catch (NoSuchMethodException e) {
			try{
				// Fallback without the Application argument, with the default token lifetime. Any
				// failure here ends the login as "failed".
				java.lang.reflect.Method authnew = tAMClass.getMethod("authenticateUser", new Class[]{UserAuthenticationContext.class,TokenLifetime.class});
				token = (Token) authnew.invoke(BelvoLixIDStaticAccessor.getTokenAuthenticationManager(), new Object[]{userAuthContext,TokenLifetime.USE_DEFAULT});
				logger.debug("newMethod worked for username "+username+" and generated token: "+token);
			} catch (Exception e1) {
				logger.error("Exception on generating token new method for username "+username+":\n "+e.getClass()+":"+e.getMessage());
				return "failed";
			}
		} catch (ApplicationNotFoundException e) {
			// findByName for "crowd" runs while the old-method arguments are being built, so a
			// missing application ends here with "failed".
			logger.error("ApplicationNotFoundException on generating token for username "+username+":\n "+e.getClass()+":"+e.getMessage());
			return "failed";
		} catch (Exception e) {
			// Reflection wraps authentication errors in InvocationTargetException. Only an exact
			// ExpiredCredentialException target gives "auth_error_type"; subclasses and other
			// causes give "failed".
			if(e.getClass().equals(InvocationTargetException.class)){
				InvocationTargetException error = (InvocationTargetException) e;
				if(error.getTargetException().getClass().equals(com.atlassian.crowd.exception.ExpiredCredentialException.class)){
					return "auth_error_type";
				}
			}
			return "failed";
		}

		// The token's random hash is the cookie value; the token manager is expected to have
		// stored the token it returned.
		String tokenString = token.getRandomHash();
		String tokenName = BelvoLixIDStaticAccessor.getTokenKey();
		
		logger.debug("token name is: "+tokenName);
		
		Cookie cookie = null;

		// The cookie name comes from getTokenKey and falls back to "crowd.token_key" when that is
		// null.
		if (tokenName != null) {
			cookie = new Cookie(tokenName, tokenString);
		}
		if (cookie == null) {
			cookie = new Cookie("crowd.token_key", tokenString);
		}
		// Path "/" makes the cookie visible to every path on the host; logoutUser sets the same
		// path so its expiring cookie replaces this one.
		cookie.setPath("/");

		try {
			if (BelvoLixIDStaticAccessor.getPropertyManager() == null) {
				logger.warn("Could not get property manager via static accessor");
			} else {
				// With a configured domain the cookie is scoped to it; otherwise it stays a
				// host-only cookie.
				String domainName = BelvoLixIDStaticAccessor.getPropertyManager().getDomain();
				if (domainName != null) {
					logger.debug("domainName is: " + domainName);

					// A leading dot is dropped, so ".a.b" becomes "a.b"; logoutUser strips it the
					// same way so both cookies match.
					if (domainName.startsWith(".")) {
						cookie.setDomain(domainName.substring(1));
					} else {
						cookie.setDomain(domainName);
					}
					logger.debug("domain set for cookie: " + domainName);
				}
			}
		} catch (Exception e) {
			// Domain lookup failures are logged but do not stop the login; the cookie is then sent
			// without a domain.
			logger.error("Could not get domain property for crowd SSO cookie: "+e.getMessage(), e);
		}

		response.addCookie(cookie);
		logger.debug("cookie added: "+cookie.toString());
		logger.debug("loginWithUsernameAndPassword done successfull");
		// Success is reported only after the cookie has been added to the response.
		return "success";
	}

	/**
	 * Extracts the username from the request, preferring "belvolix_os_username" and falling back
	 * to "username". It returns null for a null request or when neither parameter is present.
	 */
	private String getUserNameFromRequest(HttpServletRequest request) {
		if(request == null) {
			return null;
		}
		
		// Both parameter values are trimmed, so "  alice " becomes "alice".
		String username = request.getParameter("belvolix_os_username");
		if(username == null) {
			if( request.getParameter("username") != null) {
				// The fallback is accepted but logged as a warning together with the whole
				// parameter map to show which parameter was expected.
				username = request.getParameter("username").trim();
				logger.warn("Got username from parameter 'username' but expected to be parameter 'belvolix_os_username'. Request contains parameter: " + BelvoLixIDMappingUtils.toString(request.getParameterMap()));
			} else {
				logger.error("Could not get username from parameter 'belvolix_os_username'. Request contains parameter: " + BelvoLixIDMappingUtils.toString(request.getParameterMap()));
			}
		} else {
			// Only the preferred parameter reaches this branch; it is trimmed the same way as the
			// fallback.
			username = username.trim();	
		}
		return username;
	}
	
	/**
	 * Checks username and password the same way as loginWithUsernameAndPassword but sets no
	 * cookie. The returned token is discarded and only the outcome string matters.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public String checkLoginWithUsernameAndPassword(final HttpServletRequest request, HttpServletResponse httpServletResponse, ServletContext servletContext){
		String username = getUserNameFromRequest(request);
		// request.getParameter runs before the null check on the username, so a null request
		// throws NullPointerException here rather than returning "failed".
		String password = request.getParameter("belvolix_os_password");
		
		if(username == null) {
			logger.error("Username is null. Could not get crowd user.");
			return "failed";
		}
		User user;
		try {
			user = getUserForKeyFirst(username);
		} catch (Exception e1) {
			return "failed";
		}

		if(user == null){
			logger.error("Could not get crowd user for username '" + username + "'.");
			return "failed";
		}

		UserAuthenticationContext userAuthContext = new UserAuthenticationContext();
		userAuthContext.setApplication("crowd");
		userAuthContext.setName(user.getName());
		userAuthContext.setCredential(new PasswordCredential(password, false));
		// Only the remote address is used as a validation factor here; the forwarded header is not
		// considered, unlike the login method.
		ValidationFactor[] factors = new ValidationFactor[1];
		factors[0] = new ValidationFactor(ValidationFactor.REMOTE_ADDRESS, request.getRemoteAddr());
		userAuthContext.setValidationFactors(factors);
		// The same reflective choice between the two authenticateUser signatures as in
		// loginWithUsernameAndPassword.
		Class tAMClass = BelvoLixIDStaticAccessor.getTokenAuthenticationManager().getClass();
		try {
			java.lang.reflect.Method authold = tAMClass.getMethod("authenticateUser", new Class[]{Application.class,UserAuthenticationContext.class,TokenLifetime.class});
			authold.invoke(BelvoLixIDStaticAccessor.getTokenAuthenticationManager(), new Object[]{BelvoLixIDStaticAccessor.getApplicationManager().findByName("crowd"),userAuthContext,TokenLifetime.USE_DEFAULT});
		} catch (NoSuchMethodException e) {
			try{
				java.lang.reflect.Method authnew = tAMClass.getMethod("authenticateUser", new Class[]{UserAuthenticationContext.class,TokenLifetime.class});
				authnew.invoke(BelvoLixIDStaticAccessor.getTokenAuthenticationManager(), new Object[]{userAuthContext,TokenLifetime.USE_DEFAULT});
			} catch (Exception e1) {
				return "failed";
			}
		} catch (ApplicationNotFoundException e) {
			return "failed";
		} catch (Exception e) {
			// An expired credential, matched by exact class, gives "auth_error_type"; every other
			// invocation failure gives "failed".
			if(e.getClass().equals(InvocationTargetException.class)){
				InvocationTargetException error = (InvocationTargetException) e;
				if(error.getTargetException().getClass().equals(ExpiredCredentialException.class)){
					return "auth_error_type";
				}else{
					return "failed";
				}
			}
			return "failed";
		}
		// "success" means the token manager accepted the credentials without throwing.
		return "success";		
	}
	
	/**
	 * This implementation never requests an extra elevated security check.
	 */
	@Override
	public boolean checkForElevatedSecurityCheck(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp){
		return false;
	}

	/**
	 * Returns the constant "failed" whatever the request contains.
	 */
	@Override
	public String getLoginReason(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, ServletContext servletContext){
		return "failed";
	}

	/**
	 * Logs a user in without checking a password, after another factor has been verified
	 * elsewhere, by creating a token and setting the same SSO cookie as the password login.
	 * Failures throw instead of returning a status string.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void loginUserWithoutPassword(final HttpServletRequest request, HttpServletResponse response, User user) throws Exception{
		
		UserAuthenticationContext userAuthContext = new UserAuthenticationContext();
		userAuthContext.setApplication("crowd");
		userAuthContext.setName(user.getName());
		
		ValidationFactor[] factors;
		// Validation factors follow the same rule as in loginWithUsernameAndPassword: remote
		// address, plus the forwarded header when present.
		if(request.getHeader("X-FORWARDED-FOR") != null){
			factors = new ValidationFactor[2];
			factors[0] = new ValidationFactor(ValidationFactor.REMOTE_ADDRESS, request.getRemoteAddr());
			if(request.getHeader("X-FORWARDED-FOR") != null){
				factors[1] = new ValidationFactor("X-Forwarded-For", request.getHeader("X-FORWARDED-FOR"));
				logger.debug("Found ForwardedFor "+ request.getHeader("X-FORWARDED-FOR") + " as ValidationFactor for username "+user.getName());
			}
		}else{
			factors = new ValidationFactor[1];
			factors[0] = new ValidationFactor(ValidationFactor.REMOTE_ADDRESS, request.getRemoteAddr());
		}

		userAuthContext.setValidationFactors(factors);
		Token token = null;
		Class tAMClass = BelvoLixIDStaticAccessor.getTokenAuthenticationManager().getClass();

		try {
			// The variant taking an Application is tried first; NoSuchMethodException moves on to
			// the single-argument variant.
			java.lang.reflect.Method authold = tAMClass.getMethod("authenticateUserWithoutValidatingPassword", new Class[]{Application.class,UserAuthenticationContext.class});
			token = (Token) authold.invoke(BelvoLixIDStaticAccessor.getTokenAuthenticationManager(), new Object[]{BelvoLixIDStaticAccessor.getApplicationManager().findByName("crowd"),userAuthContext});
		} catch (NoSuchMethodException e) {
			try{
				// Fallback for the signature without Application. If that also fails, the error is
				// logged and the exception rethrown.
				java.lang.reflect.Method authnew = tAMClass.getMethod("authenticateUserWithoutValidatingPassword", new Class[]{UserAuthenticationContext.class});
				token = (Token) authnew.invoke(BelvoLixIDStaticAccessor.getTokenAuthenticationManager(), new Object[]{userAuthContext});
			} catch (Exception e1) {
				logger.error("Could not call authenticateUserWithoutValidatingPassword on token authenticatoin manager: "+e.getMessage(), e);
				throw e1;
			}
		} catch (ApplicationNotFoundException e) {
			// A missing "crowd" application surfaces while building the first call's arguments and
			// is rethrown unchanged.
			throw e;
		} catch (Exception e) {
			// An InvocationTargetException is turned into BelvoLixIDCrowdException, whose message
			// asks for the option allowing token generation for users to be enabled on the "crowd"
			// application.
			if(e.getClass().equals(InvocationTargetException.class)){
				logger.error("Please check option 'Allow to generate users token' on application 'crowd'! More infos at: https://vendor.example/important-setting-for-crowd-4-3-0-and-newer/", e);
				throw new BelvoLixIDCrowdException("'Allow to generate users token' has to be activated for application 'crowd'", "", 0);
			}else{
				logger.error("Could not call authenticateUserWithoutValidatingPassword on token authenticatoin manager: "+e.getMessage(), e);
				throw e;
			}
		}

		// create the cookie for the user
		String tokenString = token.getRandomHash();
		// The cookie is built with the same name fallback, path and domain rules as the password
		// login, so both flows produce identical SSO cookies.
		String tokenName = BelvoLixIDStaticAccessor.getTokenKey();

		Cookie cookie = null;

		// Unlike the password login, the fallback name is chosen in an else branch; the result is
		// the same.
		if (tokenName != null) {
			cookie = new Cookie(tokenName, tokenString);
		}else{
			cookie = new Cookie("crowd.token_key", tokenString);
		}		
		cookie.setPath("/");

		try {
			if (BelvoLixIDStaticAccessor.getPropertyManager() == null) {
				logger.warn("Could not get property manager via static accessor");
			} else {
				String domainName = BelvoLixIDStaticAccessor.getPropertyManager().getDomain();
				if (domainName != null) {
					if (domainName.startsWith(".")) {
						cookie.setDomain(domainName.substring(1));
					} else {
						cookie.setDomain(domainName);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not get domain property for crowd SSO cookie: "+e.getMessage(), e);
		}

		// The cookie is only added to the response; the method writes nothing else and does not
		// redirect.
		response.addCookie(cookie);
	}

	/**
	 * Redirects after login in priority order: returnUrl, then os_destination, then the base URL.
	 * A parameter equal to "plugins/servlet/login" is skipped, and each candidate must pass
	 * isAllowedRedirectTarget.
	 */
	@Override
	public void sendRedirect(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
		String returnUrl = httpServletReq.getParameter("returnUrl");
		String osDestination = httpServletReq.getParameter("os_destination");
		String crowdBaseUrl = getBaseUrl();
		logger.debug("Redirect after belvolix id login to: returnUrl='"+returnUrl +"', osDestination='"+osDestination+"', crowdBaseUrl='"+crowdBaseUrl+"'");
		
		// Empty returnUrl is handled inside this branch, so an empty value still leads to the base
		// URL rather than to os_destination.
		if(returnUrl != null && !returnUrl.equals("plugins/servlet/login")){
			String target;
			// A value containing "://" is treated as absolute and used as is, subject to the check
			// below.
			if(returnUrl.length() > 0 && returnUrl.contains("://")){
				target = returnUrl;
			} else if (returnUrl.length() == 0 ){
				target = crowdBaseUrl;
			} else {
				// relative return url: prefix it with the base url
				target = crowdBaseUrl + returnUrl;
			}
			// A target that fails the check is replaced by the base URL instead of raising an
			// error, so the user still lands on the instance.
			if(!isAllowedRedirectTarget(target, crowdBaseUrl)){
				target = crowdBaseUrl;
			}
			logger.debug("send Redirect to " + target);
			httpServletResp.sendRedirect(target);
		} else if (osDestination != null && !osDestination.equals("plugins/servlet/login")){
			String target;
			// With base B, "B/console" is kept and "/console" becomes "B/console". A value not
			// starting with B gets B prepended even if it is absolute, and the host check below
			// decides.
			if(osDestination.startsWith(crowdBaseUrl)){
				target = osDestination;
			} else {
				target = crowdBaseUrl + osDestination;
			}
			// Same fallback to the base URL as in the returnUrl branch.
			if(!isAllowedRedirectTarget(target, crowdBaseUrl)){
				target = crowdBaseUrl;
			}
			logger.debug("send Redirect to " + target);
			httpServletResp.sendRedirect(target);
		} else {
			// Neither parameter is usable, so the user goes to the base URL.
			logger.debug("send Redirect to " + crowdBaseUrl);
			httpServletResp.sendRedirect(crowdBaseUrl);
		}
	}

	/**
	 * Decides whether a redirect target stays on this instance: the exact base URL, a relative
	 * path, or an http(s) URL whose host equals the base host or lies inside the configured cookie
	 * domain.
	 */
	private boolean isAllowedRedirectTarget(String target, String baseUrl) {
		// The exact base URL is accepted before parsing, which also covers an empty base URL from
		// getBaseUrl.
		if (target.equals(baseUrl)) {
			return true;
		}
		// Backslashes are turned into slashes first, so "\\other/x" is judged as "//other/x" and
		// rejected as protocol-relative.
		String normalized = target.replace('\\', '/');
		String host;
		try {
			URL url = new URL(normalized);
			String protocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				return false;
			}
			host = url.getHost();
		} catch (MalformedURLException e) {
			// no scheme: a path on this server
			int colon = normalized.indexOf(':');
			// No parsable scheme means a path. It is accepted unless it starts with "//" or has a
			// colon before any slash.
			int slash = normalized.indexOf('/');
			// Examples: "/console" passes (no colon); "a/b:c" passes (slash at 1 before colon at
			// 3); "x:y" fails (colon, no slash); "//h/x" fails.
			return !normalized.startsWith("//") && (colon < 0 || (slash >= 0 && slash < colon));
		}
		if (host == null || host.length() == 0) {
			return false;
		}
		try {
			// The host is compared with the base URL's host ignoring case; port and path do not
			// matter. An unparsable base URL skips this test.
			String baseHost = new URL(baseUrl).getHost();
			if (baseHost != null && host.equalsIgnoreCase(baseHost)) {
				return true;
			}
		} catch (MalformedURLException e) {
			logger.debug("Could not parse base url: " + baseUrl);
		}
		try {
			// The cookie domain widens the allowed hosts; without a property manager or domain,
			// only the base host counts.
			if (BelvoLixIDStaticAccessor.getPropertyManager() != null) {
				String domainName = BelvoLixIDStaticAccessor.getPropertyManager().getDomain();
				if (domainName != null) {
					if (domainName.startsWith(".")) {
						domainName = domainName.substring(1);
					}
					if (domainName.length() > 0) {
						String lowerHost = host.toLowerCase();
						String lowerDomain = domainName.toLowerCase();
						// With domain ".a.b" trimmed to "a.b": "a.b" and "x.a.b" pass, while
						// "xa.b" fails because the match needs a dot before the domain.
						return lowerHost.equals(lowerDomain) || lowerHost.endsWith("." + lowerDomain);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not get domain property for crowd SSO cookie: "+e.getMessage(), e);
		}
		// Reached when the host matched neither the base host nor the cookie domain, or when the
		// domain lookup failed.
		return false;
	}

	/**
	 * Delegates to the SAL user manager using the user's name as the key, consistent with keys
	 * equalling names here.
	 */
	@Override
	public boolean isUserAdmin(User userToTest) {
		return BelvoLixIDStaticAccessor.getUserManager().isAdmin(userToTest.getName());
	}
	
	/**
	 * Clears the plugin settings and the five plugin groups before switching to a new
	 * authentication setup. It removes more setting keys than deleteAllOptionsAndMappings and
	 * clears only local mappings and old group 2FA settings, not user 2FA settings.
	 */
	@Override
	public void deleteAllSettingsForNewAuthentication(){
		// Settings come from the common accessor's factory here, whereas
		// deleteAllOptionsAndMappings uses BelvoLixIDStaticAccessor's factory.
		PluginSettings globalPluginSettings = BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createGlobalSettings();
		globalPluginSettings.remove("com.belvolix.allow.user.create");
		globalPluginSettings.remove("com.belvolix.allow.user.existing");
		globalPluginSettings.remove("com.belvolix.androidUrl");
		globalPluginSettings.remove("com.belvolix.cachedbaseurl");
		globalPluginSettings.remove("com.belvolix.crowdurl");
		globalPluginSettings.remove("com.belvolix.companyname");
		globalPluginSettings.remove("com.belvolix.customlogin");
		globalPluginSettings.remove("com.belvolix.customlogo");
		globalPluginSettings.remove("com.belvolix.accesstoken");
		globalPluginSettings.remove("com.belvolix.basicauth");
		globalPluginSettings.remove("com.belvolix.idserverurl.fallback");
		globalPluginSettings.remove("com.belvolix.fido.enabled");
		globalPluginSettings.remove("com.belvolix.autofillusername");
		globalPluginSettings.remove("com.belvolix.autofillmail");
		globalPluginSettings.remove("com.belvolix.autofillusernamecompany");
		globalPluginSettings.remove("com.belvolix.autofillpattern");
		globalPluginSettings.remove("com.belvolix.autofillpatternpattern");
		globalPluginSettings.remove("com.belvolix.firststart");
		globalPluginSettings.remove("com.belvolix.fromotp");
		globalPluginSettings.remove("com.belvolix.gitaccess.2fa.enabled");
		globalPluginSettings.remove("com.belvolix.gitaccess.block.user.without.secsignid");
		globalPluginSettings.remove("com.belvolix.gitaccess.enabled.for.group");
		globalPluginSettings.remove("com.belvolix.gitaccess.ipsafezone.enabled");
		globalPluginSettings.remove("com.belvolix.gitaccess.new2fa.required.after.hours");
		globalPluginSettings.remove("com.belvolix.gitaccess.protect.read.commands");
		globalPluginSettings.remove("com.belvolix.groups.created");
		globalPluginSettings.remove("com.belvolix.hidepasswordlesslink");
		globalPluginSettings.remove("com.belvolix.idserverurl");
		globalPluginSettings.remove("com.belvolix.inform.admin");
		globalPluginSettings.remove("com.belvolix.inform.group");
		globalPluginSettings.remove("com.belvolix.inform.user");
		globalPluginSettings.remove("com.belvolix.iOSUrl");
		globalPluginSettings.remove("com.belvolix.ldapattr");
		globalPluginSettings.remove("com.belvolix.ldapenable");
		globalPluginSettings.remove("com.belvolix.localenable");
		globalPluginSettings.remove("com.belvolix.logincolor");
		globalPluginSettings.remove("com.belvolix.logintitle");
		globalPluginSettings.remove("com.belvolix.loginsubtitle");
		globalPluginSettings.remove("com.belvolix.macOSUrl");
		globalPluginSettings.remove("com.belvolix.mailotp.enabled");
		globalPluginSettings.remove("com.belvolix.noaccesspass");
		globalPluginSettings.remove("com.belvolix.usefallback");
		globalPluginSettings.remove("com.belvolix.observe.group");
		globalPluginSettings.remove("com.belvolix.otpauth");
		globalPluginSettings.remove("com.belvolix.passwordless");
		globalPluginSettings.remove("com.belvolix.passwordless.enabled");
		globalPluginSettings.remove("com.belvolix.pinuser");
		globalPluginSettings.remove("com.belvolix.pinpassword");
		globalPluginSettings.remove("com.belvolix.resetcrowd");
		globalPluginSettings.remove("com.belvolix.safezone");
		globalPluginSettings.remove("com.belvolix.safezonerange");
		globalPluginSettings.remove("com.belvolix.secsignauth");
		globalPluginSettings.remove("com.belvolix.belvolix.enabled");
		globalPluginSettings.remove("com.belvolix.secsignid");
		globalPluginSettings.remove("com.belvolix.servicedesk");
		globalPluginSettings.remove("com.belvolix.servicedesk.2fa");
		globalPluginSettings.remove("com.belvolix.servicedeskgroup");
		globalPluginSettings.remove("com.belvolix.servicename");
		globalPluginSettings.remove("com.belvolix.sessiontimeout");
		globalPluginSettings.remove("com.belvolix.sessiontimeout.duration");
		globalPluginSettings.remove("com.belvolix.synchid");
		globalPluginSettings.remove("com.belvolix.synchwrite");
		globalPluginSettings.remove("com.belvolix.telemetry");
		globalPluginSettings.remove("com.belvolix.totp");
		globalPluginSettings.remove("com.belvolix.totp.enabled");
		globalPluginSettings.remove("com.belvolix.trustdevice");
		globalPluginSettings.remove("com.belvolix.trustdevice.duration");
		globalPluginSettings.remove("com.belvolix.twostep");
		globalPluginSettings.remove("com.belvolix.usefallback");
		globalPluginSettings.remove("com.belvolix.crowdnewlogin");
		globalPluginSettings.remove("com.belvolix.userchange");
		globalPluginSettings.remove("com.belvolix.userestore");
		globalPluginSettings.remove("com.belvolix.whitelist");
		globalPluginSettings.remove("com.belvolix.windowsUrl");
		globalPluginSettings.remove("com.belvolix.writeldap");

		globalPluginSettings.remove("fixFor4_5_0_groups_started");
		globalPluginSettings.remove("fixFor4_5_0_groups_done");

		// Groups are removed from every directory, inactive ones included; per-group failures are
		// ignored so one missing group does not block the rest.
		try {
			List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
			for (Directory directory : dirs) {

				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "PasswordlessAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SASecSignIDAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SAMailOTPAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SATOTPAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
				try {
					BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId(), "2SAFIDOAllowed");
				} catch (DirectoryPermissionException e) {
				} catch (OperationFailedException e) {
				} catch (GroupNotFoundException e) {
				} catch (DirectoryNotFoundException e) {
				} catch (ReadOnlyGroupException e) {
				}
			}
			// Runs only if the directory loop completed; an exception from listing directories
			// skips both calls and is logged below.
			BelvoLixIDMappingExtractor.deleteLocalMappings();
			BelvoLixIDMappingExtractor.deleteAllOldGroup2FASettings();

		} catch (DirectoryPermissionException e) {
			// The messages name deleteAllOptionsAndMappings even though they are logged from this
			// method.
			logger.error("DirectoryPermissionException on deleteAllOptionsAndMappings");
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on deleteAllOptionsAndMappings");
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on deleteAllOptionsAndMappings");
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on deleteAllOptionsAndMappings");
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			logger.error("UserNotFoundException on deleteAllOptionsAndMappings");
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		}
	}

	/**
	 * Ensures the five plugin groups exist in every directory, stores one 2FA setting per group,
	 * writes group audit entries and, if enabled, mails the inform group. Directory or write
	 * failures propagate and stop the remaining directories.
	 */
	@Override
	public void createGroupsWithSettings() throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, GroupNotFoundException, ApplicationPermissionException, InvalidAuthenticationException{
		// All directories, including inactive ones, get the groups, unlike loops built on
		// getAllDirectories.
		List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();

		for (Directory directory : dirs) {
			// Templates carry the localized description and target directory; they are used only
			// when the group is missing.
			GroupTemplate passwordlessTemplate = new GroupTemplate("PasswordlessAllowed");
			passwordlessTemplate.setDescription(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("com.belvolix.group.passwordless.description"));
			passwordlessTemplate.setDirectoryId(directory.getId());

			GroupTemplate twostepTemplate = new GroupTemplate("2SASecSignIDAllowed");
			twostepTemplate.setDescription(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("com.belvolix.group.twostep.description"));
			twostepTemplate.setDirectoryId(directory.getId());

			GroupTemplate mailotpTemplate = new GroupTemplate("2SAMailOTPAllowed");
			mailotpTemplate.setDescription(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("com.belvolix.group.mailotp.description"));
			mailotpTemplate.setDirectoryId(directory.getId());

			GroupTemplate totpTemplate = new GroupTemplate("2SATOTPAllowed");
			totpTemplate.setDescription(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("com.belvolix.group.totp.description"));
			totpTemplate.setDirectoryId(directory.getId());
			
			GroupTemplate fidoTemplate = new GroupTemplate("2SAFIDOAllowed");
			fidoTemplate.setDescription(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("com.belvolix.group.fido.description"));
			fidoTemplate.setDirectoryId(directory.getId());
			
			// Find-then-add keeps this idempotent: an existing group is left untouched, and only
			// GroupNotFoundException leads to addGroup.
			try {
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(), passwordlessTemplate.getName());
			} catch (GroupNotFoundException e) {
				BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId(), passwordlessTemplate);
			}
			try{
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(),twostepTemplate.getName());
			}catch(GroupNotFoundException e){
				BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId(),twostepTemplate);
			}
			try{
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(),mailotpTemplate.getName());
			}catch(GroupNotFoundException e){
				BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId(),mailotpTemplate);
			}
			try{
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(),totpTemplate.getName());
			}catch(GroupNotFoundException e){
				BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId(),totpTemplate);
			}
			try{
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(),fidoTemplate.getName());
			}catch(GroupNotFoundException e){
				BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId(),fidoTemplate);
			}
			// save settings for groups
			HashMap<String, BelvoLixID2FASettings> mapping = new HashMap<String, BelvoLixID2FASettings>();
			// Each group gets a settings string with a single '1' at a different position, so each
			// group enables exactly one method.
			BelvoLixID2FASettings forPasswordless = new BelvoLixID2FASettings("010000");
			BelvoLixID2FASettings forTwoStep = new BelvoLixID2FASettings("001000");
			BelvoLixID2FASettings forMailOTP = new BelvoLixID2FASettings("000100");
			BelvoLixID2FASettings forTOTP = new BelvoLixID2FASettings("000010");
			BelvoLixID2FASettings forFIDO = new BelvoLixID2FASettings("000001");
			// Keys here are lower-cased name plus ";" and id, for example "passwordlessallowed;5";
			// these names contain no spaces, so no "___" replacement is needed.
			mapping.put("PasswordlessAllowed".toLowerCase() + ";" + directory.getId(), forPasswordless);
			mapping.put("2SASecSignIDAllowed".toLowerCase() + ";" + directory.getId(), forTwoStep);
			mapping.put("2SAMailOTPAllowed".toLowerCase() + ";" + directory.getId(), forMailOTP);
			mapping.put("2SATOTPAllowed".toLowerCase() + ";" + directory.getId(), forTOTP);
			mapping.put("2SAFIDOAllowed".toLowerCase() + ";" + directory.getId(), forFIDO);
			// The settings map is saved once per directory. The audit calls that follow pass the
			// base URL in the address parameter and mark only the group's own method as allowed.
			save2FAGroupMappings(mapping);
			// log to audit
			logGroup2FAChangeToAuditLog("PasswordlessAllowed", directory.getId(), false, true, false, false, false, false, getBaseUrl());
			logGroup2FAChangeToAuditLog("2SASecSignIDAllowed", directory.getId(), false, false, true, false, false, false, getBaseUrl());
			logGroup2FAChangeToAuditLog("2SAMailOTPAllowed", directory.getId(), false, false, false, true, false, false, getBaseUrl());
			logGroup2FAChangeToAuditLog("2SATOTPAllowed", directory.getId(), false, false, false, false, true, false, getBaseUrl());
			logGroup2FAChangeToAuditLog("2SAFIDOAllowed", directory.getId(), false, false, false, false, false, true, getBaseUrl());
			// mail to inform group
			if(BelvoLixIDCommonStaticAccessor.getInformAdmin()){
				mail2FAChangeOfGroupToInformGroup("PasswordlessAllowed", directory.getId(), false, true, false, false, false, false, getUserCurrentlyLoggedIn().getName(), getUserCurrentlyLoggedIn().getDirectoryId());
				mail2FAChangeOfGroupToInformGroup("2SASecSignIDAllowed", directory.getId(), false, false, true, false, false, false, getUserCurrentlyLoggedIn().getName(), getUserCurrentlyLoggedIn().getDirectoryId());
				mail2FAChangeOfGroupToInformGroup("2SAMailOTPAllowed", directory.getId(), false, false, false, true, false, false, getUserCurrentlyLoggedIn().getName(), getUserCurrentlyLoggedIn().getDirectoryId());
				mail2FAChangeOfGroupToInformGroup("2SATOTPAllowed", directory.getId(), false, false, false, false, true, false, getUserCurrentlyLoggedIn().getName(), getUserCurrentlyLoggedIn().getDirectoryId());
				mail2FAChangeOfGroupToInformGroup("2SAFIDOAllowed", directory.getId(), false, false, false, false, false, true, getUserCurrentlyLoggedIn().getName(), getUserCurrentlyLoggedIn().getDirectoryId());
			}
		}
	}

	/**
	 * Searches every directory, inactive ones included, for groups whose name contains the term
	 * and returns their mapping keys.
	 */
	@Override
	public List<String> findGroupsForTerm(String searchTerm) throws DirectoryNotFoundException, OperationFailedException{
		List<String> result = new ArrayList<String>();
	    DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
      List<Directory> dirs = localDirectoryManager.findAllDirectories();
      for (Directory directory : dirs) {
        // Each directory contributes at most 11 names, so with three directories the list can hold
        // up to 33 entries.
        EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).containing(searchTerm))
            .startingAt(0)
            .returningAtMost(11);
        List<String> groups = localDirectoryManager.searchGroups(directory.getId(), query);
        // Names from each directory are passed with that directory's id to
        // fixGroupListForDirIDAndEscape before being added.
        result.addAll(BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(groups, directory.getId()));
      }
      return result;
	}

	/**
	 * Finds the 1-based page, at ten groups per page, on which a group appears in a directory, or
	 * 0 when it is absent. It walks the pages in getGroups' order so the two agree.
	 */
	@Override
	public int findPageForGroup(String groupName, long _chosenDir) throws DirectoryNotFoundException, OperationFailedException{
		DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
        localDirectoryManager.findAllDirectories();
        	int page = 1;
        	List<String> groups;
        	do {
				// Same offset scheme as getGroups: page 2 covers groups 10 through 19.
				EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).startingAt((page-1)*10).returningAtMost(10);
				groups = localDirectoryManager.searchGroups(_chosenDir, query);
				for (String foundGroups : groups) {
					// Only the found name is lower-cased, so groupName must already be lower case
					// to match. A group at index 14 returns page 2.
					if(foundGroups.toLowerCase().equals(groupName)){
						return page;
					}
				}
				page++;
        	}while(groups.size() == 10);
        return 0;
	}
	
	/**
	 * Links to the group's member view in the admin console. The name is URL-encoded as UTF-8, so
	 * "dev team" becomes "dev+team".
	 */
	@Override
	public String getGroupLink(String groupName, long dirid) {
		return getBaseUrl() + "/console/secure/group/viewmembers.action?groupName=" + URLEncoder.encode(groupName, StandardCharsets.UTF_8) + "&directoryID=" + dirid;

	}
	
	/**
	 * Writes a USER_UPDATED audit entry for an automatic change of a user's identifier value. It
	 * attaches the user found by exact name plus the directory as entities.
	 */
	@Override
	public void logAutomaticUserChangeToAuditLog(String userKey, long dirid, String belvoLixID, String ip){
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		// Timestamp is the current time in epoch milliseconds; the message is localized with the
		// new value as its argument.
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		auditEntry.setEventMessage(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.audit.admin.changed.secsignid.auto", belvoLixID));
		Set<AuditLogEntityEntity> set = new HashSet<AuditLogEntityEntity>();
		AuditLogEntityEntity entity = new AuditLogEntityEntity();
		// Exact username match so that a user whose name merely contains the key is not picked.
		EntityQuery<InternalUser> query = 
				QueryBuilder.queryFor(InternalUser.class, EntityDescriptor.user()).with(
						Restriction.on(UserTermKeys.USERNAME).exactlyMatching(userKey)).returningAtMost(EntityQuery.ALL_RESULTS);
		try {
			List<InternalUser> list = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
			// Only the first match is used; the loop breaks at once. If none is found or the
			// search fails, the user entity stays empty but is still added.
			for (Iterator<InternalUser> iterator = list.iterator(); iterator.hasNext();) {
				InternalUser internalUser = iterator.next();
				Long id = internalUser.getId();
				entity.setEntityName(userKey);
				entity.setEntityId(id);
				entity.setEntityType(AuditLogEntityType.USER);
				break;
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on logAutomaticUserChangeToAuditLog");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on logAutomaticUserChangeToAuditLog");
		}
		// The directory is recorded as a second entity by id only, without a name.
		AuditLogEntityEntity entity2 = new AuditLogEntityEntity();
		entity2.setEntityId(dirid);
		entity2.setEntityType(AuditLogEntityType.DIRECTORY);
		// Both entities go into a HashSet, so their equality decides whether both are kept.
		set.add(entity);
		set.add(entity2);
		auditEntry.setEntities(set);
		auditEntry.setEventType(AuditLogEventType.USER_UPDATED);
		auditEntry.setIpAddress(ip);
		// The entry is stored with the caller's address; nothing is returned and save errors
		// propagate.
		auditService.saveAudit(auditEntry);
	}

	/**
	 * Same audit pattern as logAutomaticUserChangeToAuditLog, with the message for a manual change
	 * of the identifier value.
	 */
	@Override
	public void logChangeBelvoLixIDToAuditLog(String userKey, long dirid, String belvoLixID, String ip){
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		auditEntry.setEventMessage(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.audit.admin.changed.secsignid", belvoLixID));
		Set<AuditLogEntityEntity> set = new HashSet<AuditLogEntityEntity>();
		AuditLogEntityEntity entity = new AuditLogEntityEntity();
		EntityQuery<InternalUser> query = 
				QueryBuilder.queryFor(InternalUser.class, EntityDescriptor.user()).with(
						Restriction.on(UserTermKeys.USERNAME).exactlyMatching(userKey)).returningAtMost(EntityQuery.ALL_RESULTS);
		try {
			List<InternalUser> list = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
			for (Iterator<InternalUser> iterator = list.iterator(); iterator.hasNext();) {
				InternalUser internalUser = iterator.next();
				Long id = internalUser.getId();
				entity.setEntityName(userKey);
				entity.setEntityId(id);
				entity.setEntityType(AuditLogEntityType.USER);
				break;
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on logUserChangeToAuditLog");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on logUserChangeToAuditLog");
		}
		AuditLogEntityEntity entity2 = new AuditLogEntityEntity();
		entity2.setEntityId(dirid);
		entity2.setEntityType(AuditLogEntityType.DIRECTORY);
		set.add(entity);
		set.add(entity2);
		auditEntry.setEntities(set);
		auditEntry.setEventType(AuditLogEventType.USER_UPDATED);
		auditEntry.setIpAddress(ip);
		auditService.saveAudit(auditEntry);
	}

	/**
	 * USER_UPDATED audit entry for a user activating TOTP, using the shared user-plus-directory
	 * entity pattern; the message takes no arguments.
	 */
	@Override
	public void logActivateTOTP(String userKey, long dirid, String ip){
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		auditEntry.setEventMessage(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.totp.activated"));
		Set<AuditLogEntityEntity> set = new HashSet<AuditLogEntityEntity>();
		AuditLogEntityEntity entity = new AuditLogEntityEntity();
		EntityQuery<InternalUser> query = 
				QueryBuilder.queryFor(InternalUser.class, EntityDescriptor.user()).with(
						Restriction.on(UserTermKeys.USERNAME).exactlyMatching(userKey)).returningAtMost(EntityQuery.ALL_RESULTS);
		try {
			List<InternalUser> list = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
			for (Iterator<InternalUser> iterator = list.iterator(); iterator.hasNext();) {
				InternalUser internalUser = iterator.next();
				Long id = internalUser.getId();
				entity.setEntityName(userKey);
				entity.setEntityId(id);
				entity.setEntityType(AuditLogEntityType.USER);
				break;
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on logUserChangeToAuditLog");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on logUserChangeToAuditLog");
		}
		AuditLogEntityEntity entity2 = new AuditLogEntityEntity();
		entity2.setEntityId(dirid);
		entity2.setEntityType(AuditLogEntityType.DIRECTORY);
		set.add(entity);
		set.add(entity2);
		auditEntry.setEntities(set);
		auditEntry.setEventType(AuditLogEventType.USER_UPDATED);
		auditEntry.setIpAddress(ip);
		auditService.saveAudit(auditEntry);
	}

	/**
	 * Audit entry for a user activating FIDO, built the same way as logActivateTOTP with its own
	 * message key.
	 */
	@Override
	public void logActivateFIDO(String userKey, long dirid, String ip){
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		auditEntry.setEventMessage(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.fido.activated"));
		Set<AuditLogEntityEntity> set = new HashSet<AuditLogEntityEntity>();
		AuditLogEntityEntity entity = new AuditLogEntityEntity();
		EntityQuery<InternalUser> query = 
				QueryBuilder.queryFor(InternalUser.class, EntityDescriptor.user()).with(
						Restriction.on(UserTermKeys.USERNAME).exactlyMatching(userKey)).returningAtMost(EntityQuery.ALL_RESULTS);
		try {
			List<InternalUser> list = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
			for (Iterator<InternalUser> iterator = list.iterator(); iterator.hasNext();) {
				InternalUser internalUser = iterator.next();
				Long id = internalUser.getId();
				entity.setEntityName(userKey);
				entity.setEntityId(id);
				entity.setEntityType(AuditLogEntityType.USER);
				break;
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on logUserChangeToAuditLog");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on logUserChangeToAuditLog");
		}
		AuditLogEntityEntity entity2 = new AuditLogEntityEntity();
		entity2.setEntityId(dirid);
		entity2.setEntityType(AuditLogEntityType.DIRECTORY);
		set.add(entity);
		set.add(entity2);
		auditEntry.setEntities(set);
		auditEntry.setEventType(AuditLogEventType.USER_UPDATED);
		auditEntry.setIpAddress(ip);
		auditService.saveAudit(auditEntry);
	}

	/**
	 * Audit entry for activating the identifier-based method, same structure as the other
	 * activation entries.
	 */
	@Override
	public void logActivateBelvoLixID(String userKey, long dirid, String ip){
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		auditEntry.setEventMessage(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.secsignid.activated"));
		Set<AuditLogEntityEntity> set = new HashSet<AuditLogEntityEntity>();
		AuditLogEntityEntity entity = new AuditLogEntityEntity();
		EntityQuery<InternalUser> query = 
				QueryBuilder.queryFor(InternalUser.class, EntityDescriptor.user()).with(
						Restriction.on(UserTermKeys.USERNAME).exactlyMatching(userKey)).returningAtMost(EntityQuery.ALL_RESULTS);
		try {
			List<InternalUser> list = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
			for (Iterator<InternalUser> iterator = list.iterator(); iterator.hasNext();) {
				InternalUser internalUser = iterator.next();
				Long id = internalUser.getId();
				entity.setEntityName(userKey);
				entity.setEntityId(id);
				entity.setEntityType(AuditLogEntityType.USER);
				break;
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on logUserChangeToAuditLog");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on logUserChangeToAuditLog");
		}
		AuditLogEntityEntity entity2 = new AuditLogEntityEntity();
		entity2.setEntityId(dirid);
		entity2.setEntityType(AuditLogEntityType.DIRECTORY);
		set.add(entity);
		set.add(entity2);
		auditEntry.setEntities(set);
		auditEntry.setEventType(AuditLogEventType.USER_UPDATED);
		auditEntry.setIpAddress(ip);
		auditService.saveAudit(auditEntry);
	}

	/**
	 * Audit entry for activating mail OTP, same structure as the other activation entries.
	 */
	@Override
	public void logActivateMailOTP(String userKey, long dirid, String ip){
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		auditEntry.setEventMessage(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.mailotp.activated"));
		Set<AuditLogEntityEntity> set = new HashSet<AuditLogEntityEntity>();
		AuditLogEntityEntity entity = new AuditLogEntityEntity();
		EntityQuery<InternalUser> query = 
				QueryBuilder.queryFor(InternalUser.class, EntityDescriptor.user()).with(
						Restriction.on(UserTermKeys.USERNAME).exactlyMatching(userKey)).returningAtMost(EntityQuery.ALL_RESULTS);
		try {
			List<InternalUser> list = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
			for (Iterator<InternalUser> iterator = list.iterator(); iterator.hasNext();) {
				InternalUser internalUser = iterator.next();
				Long id = internalUser.getId();
				entity.setEntityName(userKey);
				entity.setEntityId(id);
				entity.setEntityType(AuditLogEntityType.USER);
				break;
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on logUserChangeToAuditLog");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on logUserChangeToAuditLog");
		}
		AuditLogEntityEntity entity2 = new AuditLogEntityEntity();
		entity2.setEntityId(dirid);
		entity2.setEntityType(AuditLogEntityType.DIRECTORY);
		set.add(entity);
		set.add(entity2);
		auditEntry.setEntities(set);
		auditEntry.setEventType(AuditLogEventType.USER_UPDATED);
		auditEntry.setIpAddress(ip);
		auditService.saveAudit(auditEntry);
	}

	/**
	 * Writes a GROUP_UPDATED audit entry with the six new per-method flags of a group. It attaches
	 * the group found by exact name plus the directory.
	 */
	@Override
	public void logGroup2FAChangeToAuditLog(String groupname, long dirid, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO, String ip){
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		// Each flag goes through getAllowedStringForBoolean, and the results fill the message
		// arguments in the parameter order: password, passwordless, two-step, mail OTP, TOTP,
		// FIDO.
		auditEntry.setEventMessage(
				BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.audit.admin.changed.2fa", 
						getAllowedStringForBoolean(newValuePwdAllowed), 
						getAllowedStringForBoolean(newValuePasswordless), 
						getAllowedStringForBoolean(newValueTwoStep), 
						getAllowedStringForBoolean(newValueMailOTP), 
						getAllowedStringForBoolean(newValueTOTP), 
						getAllowedStringForBoolean(newValueFIDO)
						)
				);
		Set<AuditLogEntityEntity> set = new HashSet<AuditLogEntityEntity>();
		AuditLogEntityEntity entity = new AuditLogEntityEntity();
		// Exact group-name match in the given directory; only the first hit gives the entity's id,
		// as in the user audit methods.
		EntityQuery<InternalGroup> query = 
				QueryBuilder.queryFor(InternalGroup.class, EntityDescriptor.group()).with(
						Restriction.on(GroupTermKeys.NAME).exactlyMatching(groupname)).returningAtMost(EntityQuery.ALL_RESULTS);
		try {
			List<InternalGroup> list = BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(dirid, query);
			for (Iterator<InternalGroup> iterator = list.iterator(); iterator.hasNext();) {
				InternalGroup internalGroup = iterator.next();
				Long id = internalGroup.getId();
				entity.setEntityName(groupname);
				entity.setEntityId(id);
				entity.setEntityType(AuditLogEntityType.GROUP);
				break;
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on logGroup2FAChangeToAuditLog");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on logGroup2FAChangeToAuditLog");
		}
		AuditLogEntityEntity entity2 = new AuditLogEntityEntity();
		entity2.setEntityId(dirid);
		entity2.setEntityType(AuditLogEntityType.DIRECTORY);
		set.add(entity);
		set.add(entity2);
		auditEntry.setEntities(set);
		// Unlike the user methods, the event type is GROUP_UPDATED.
		auditEntry.setEventType(AuditLogEventType.GROUP_UPDATED);
		auditEntry.setIpAddress(ip);
		auditService.saveAudit(auditEntry);
	}

	/**
	 * Audits a change of a plugin setting with old and new values. No entities are attached, only
	 * a CONFIGURATION_MODIFIED event with the caller's address.
	 */
	@Override
	public void logChangeSettingToAuditLog(String settingName, String newValue, String oldValue, String ip){
		// Values longer than 30 characters are cut to their first 30, so a 45-character value
		// keeps characters 0 to 29. Both values must be non-null.
		if(oldValue.length()>30){
			oldValue = oldValue.substring(0,30);
		}
		if(newValue.length()>30){
			newValue = newValue.substring(0,30);
		}
		AuditService auditService = BelvoLixIDStaticAccessor.getAuditService();
		AuditLogChangesetEntity auditEntry = new AuditLogChangesetEntity();
		auditEntry.setTimestamp(Instant.now().toEpochMilli());
		auditEntry.setEventMessage(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.audit.admin.changed.setting", settingName, oldValue, newValue));
		auditEntry.setEventType(AuditLogEventType.CONFIGURATION_MODIFIED);
		auditEntry.setIpAddress(ip);
		auditService.saveAudit(auditEntry);
	}
	
	/**
	 * Exposes the DirectoryManager from the static accessor so callers outside this class use the
	 * same instance.
	 */
	@Override
    public DirectoryManager getDirectoryManager() {
        return BelvoLixIDStaticAccessor.getDirectoryManager();
    }

	/**
	 * Removes one attribute key from a user in the given directory by delegating to the
	 * DirectoryManager; the user key is passed as the name.
	 */
	@Override
    public void removeUserAttributes(long dirid, String userKey, String attributeKey) throws UserNotFoundException, com.atlassian.crowd.exception.runtime.UserNotFoundException, DirectoryNotFoundException,
            DirectoryPermissionException, OperationFailedException {

        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        manager.removeUserAttributes(dirid, userKey, attributeKey);
    }

	/**
	 * Runs a caller-built user query against one directory; paging and restrictions are entirely
	 * the caller's.
	 */
	@Override
    public List<User> searchUsers(long dirid, EntityQuery<User> query) throws OperationFailedException, DirectoryNotFoundException {
        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        List<User> users = manager.searchUsers(dirid, query);
        return users;
    }

	@Override
    public List<String> searchUserStrings(long dirid, EntityQuery<String> query) throws OperationFailedException, DirectoryNotFoundException {
        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        List<String> userNames = manager.searchUsers(dirid, query);
        return userNames;
    }


	/**
	 * Fetches one directory by id; DirectoryNotFoundException propagates for unknown ids.
	 */
	@Override
    public Directory getDirectory(long dirid) throws OperationFailedException, DirectoryNotFoundException {
        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        Directory dir = manager.findDirectoryById(dirid);
        return dir;
    }

	/**
	 * Stores the attribute map on a user; each key maps to a set of values and the
	 * DirectoryManager decides how existing values are replaced.
	 */
	@Override
    public void storeUserAttributes(long dirid, String userKey, HashMap<String,Set<String>> attrMap) throws DirectoryPermissionException,
            OperationFailedException, UserNotFoundException, DirectoryNotFoundException {

        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        manager.storeUserAttributes(dirid, userKey, attrMap);
    }

	@Override
    public List<String> searchGroups(long dirid, EntityQuery<String> query) throws OperationFailedException, DirectoryNotFoundException {
        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        List<String> groups = manager.searchGroups(dirid, query);
        return groups;
    }

    /**
     * Reads a group with attributes and converts it with ConversionUtils into the embedded API
     * type the shared interface expects.
     */
    @Override
    public  GroupWithAttributes findGroupWithAttributesByName(long dirid, String groupName) throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException {
        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        return ConversionUtils.toEmbeddedGroupWithAttributes(manager.findGroupWithAttributesByName(dirid, groupName));
    }

    /**
     * Writes group attributes through the DirectoryManager; findGroupWithAttributesByName can read
     * them back.
     */
    @Override
    public void storeGroupAttributes(long dirid, String groupName, HashMap<String,Set<String>> attrMap) throws DirectoryPermissionException, OperationFailedException, GroupNotFoundException, DirectoryNotFoundException  {
        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        manager.storeGroupAttributes(dirid, groupName, attrMap);
    }
    
    @Override
    public void removeGroupAttributes(long dirid, String groupName, String attributeKey) throws DirectoryPermissionException, OperationFailedException, GroupNotFoundException, DirectoryNotFoundException {
        DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
        manager.removeGroupAttributes(dirid, groupName, attributeKey);
    }

    /**
     * Mails every member of the configured inform groups that a user's identifier value was
     * changed, naming the changed user and who changed it.
     */
    @Override
	public void mailChangeBelvoLixIDToInformGroup(String userKey, long diridChanged, String changedByUserKey, long changedByDirid, String belvoLixID) throws OperationFailedException {
		User user = getUserForKey(userKey, diridChanged);
		User changedBy = getUserForKey(changedByUserKey, changedByDirid);

		String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
		// No inform group configured means no mails; a null or empty setting returns at once.
		if(informGroupString == null || informGroupString.equals("")){return;}

		// The setting is a comma-separated list of group mapping keys such as "admins;1,ops;2";
		// each key names one group in one directory.
		String[] mappingKeysToInform = informGroupString.split(",");
		//send mail to all users
		for (String mappingKey : mappingKeysToInform) {	
			// The group name and directory id are read from the key by BelvoLixIDMappingUtils.
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
			Collection<String> usernames;
			try {
				// Members come from nested relationships, so users in child groups are mailed as
				// well.
				usernames = findGroupMembersUsernames(dirid, groupname);
				for (String username : usernames) {
					User userToInform= getUserForKey(username, dirid);
					String email = userToInform.getEmailAddress();
					try {
						// A bad address or send failure is logged per recipient, so one failure
						// does not stop the remaining mails.
						BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
								new InternetAddress(email),
								BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
								getChangeMailForUserToInform(user, changedBy, userToInform, belvoLixID));
					} catch (AddressException e) {
						logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
					} catch (MailSendException e) {
						logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
					}
				}
			} catch (DirectoryNotFoundException e) {
			}

		}
	}

    /**
     * Mails each member of a changed group their resulting 2FA settings, read back per user after
     * the group change.
     */
    @Override
	public void mail2FAChangeToGroupMembers(String groupnameChanged, long diridChanged) {
		try {
			// The name and directory id are joined into a mapping key so getUsernamesForGroupname
			// searches only that directory.
			Set<String> usernamesOfGroup = getUsernamesForGroupname(groupnameChanged + ";" + diridChanged);
			for (String username : usernamesOfGroup) {
				try {
					User user = getUserForKey(username, diridChanged);
					// get2FASettingsFromUserKey gives the user's settings; each method counts as
					// allowed only when its value equals AuthIsAllowed.
					BelvoLixID2FASettings settings = get2FASettingsFromUserKey(getUserKeyForUsername(username), user.getDirectoryId());
	
					boolean pwdAllowed = settings.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean passwordlessAllowed = settings.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean twostepAllowed = settings.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean mailotpAllowed = settings.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean totpAllowed = settings.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean fidoAllowed = settings.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					
					String email = user.getEmailAddress();
					try {

						BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
								new InternetAddress(email),
								BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.2fa.changed.topic"),
								getChange2FAMailForUser(user, pwdAllowed, passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed));
					} catch (AddressException e) {
						logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
					} catch (MailSendException e) {
						logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
					}
				} catch (ApplicationPermissionException e) {
					logger.error("ApplicationPermissionException on mail2FAChangeToGroupMembers");
				} catch (InvalidAuthenticationException e) {
					logger.error("InvalidAuthenticationException on mail2FAChangeToGroupMembers");
				}
			}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on mail2FAChangeToGroupMembers");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on mail2FAChangeToGroupMembers");
		}
	}
    
    /**
     * Mails the inform groups that a group's 2FA flags were changed and by whom. The whole loop
     * shares one try, so a missing directory for one key stops the remaining keys.
     */
    @Override
    public void mail2FAChangeOfGroupToInformGroup(String groupnameChanged, long diridChanged, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO, String changedByUserKey, long changedByDirid){
    	try {
    		// The changer is looked up before the inform-group check, so that lookup runs even
    		// when no mail is sent.
    		User changedBy = getUserForKey(changedByUserKey, changedByDirid);

		String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
		if(informGroupString == null || informGroupString.equals("")){return;}

		// Same comma-separated mapping-key format as in mailChangeBelvoLixIDToInformGroup.
		String[] mappingKeysToInform = informGroupString.split(",");
		//send mail to all users
		for (String mappingKey : mappingKeysToInform) {	
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

				Collection<String> usernames;
					// Nested membership is used here as well, so child-group members receive the
					// mail.
					usernames = findGroupMembersUsernames(dirid, groupname);
				for (String userNameToInform : usernames) {
					User user = getUserForKey(userNameToInform, dirid);

					String email = user.getEmailAddress();
					try {
						BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
								new InternetAddress(email),
								BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.2fa.changed.topic"),
								getChange2FAMailForGroupToInform(user, changedBy, groupnameChanged, newValuePwdAllowed, newValuePasswordless, newValueTwoStep, newValueMailOTP, newValueTOTP, newValueFIDO));
					} catch (AddressException e) {
						logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
					} catch (MailSendException e) {
						logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
					}
				}
			
		}
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on mail2FAChangeOfGroupToInformGroup");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on mail2FAChangeOfGroupToInformGroup");
		}
    }
    
    /**
     * Mails a single user that their identifier value was changed, naming who made the change.
     * Address and send errors are logged, not thrown.
     */
    @Override
	public void mailChangeBelvoLixIDToUser(String userKey, long dirid, String changedByUserKey, long changedByDirid, String belvoLixID) throws OperationFailedException {
		User user = getUserForKey(userKey, dirid);
		User changedBy = getUserForKey(changedByUserKey, changedByDirid);

		String email = user.getEmailAddress();
		try {
			BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
					new InternetAddress(email),
					BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
					getChangeMailForBelvoLixIDToUser(user, changedBy, belvoLixID));
		} catch (AddressException e) {
			logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		} catch (MailSendException e) {
			logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		}
	 }
	
    /**
     * Tells the user by mail that TOTP was activated, using the shared "details changed" subject.
     */
    @Override
	public void mailActivateTOTPToUser(String userKey, long dirid) throws OperationFailedException {
		User user = getUserForKey(userKey, dirid);

		String email = user.getEmailAddress();
		try {
			BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
					new InternetAddress(email),
					BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
					getChangeMailForTOTPToUser(user));
		} catch (AddressException e) {
			logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		} catch (MailSendException e) {
			logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		}
	 }
	
    /**
     * Tells the user by mail that FIDO was activated; same subject and error handling as the TOTP
     * mail.
     */
    @Override
	public void mailActivateFIDOToUser(String userKey, long dirid) throws OperationFailedException {
		User user = getUserForKey(userKey, dirid);

		String email = user.getEmailAddress();
		try {
			BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
					new InternetAddress(email),
					BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
					getChangeMailForFIDOToUser(user));
		} catch (AddressException e) {
			logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		} catch (MailSendException e) {
			logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		}
	}
	
    /**
     * Tells the user that the identifier-based method was activated, using the single-user
     * overload of getChangeMailForBelvoLixIDToUser.
     */
    @Override
	public void mailActivateBelvoLixIDToUser(String userKey, long dirid) throws OperationFailedException {
		User user = getUserForKey(userKey, dirid);

		String email = user.getEmailAddress();
		try {
			BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
					new InternetAddress(email),
					BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
					getChangeMailForBelvoLixIDToUser(user));
		} catch (AddressException e) {
			logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		} catch (MailSendException e) {
			logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Tells the user that mail OTP was activated; same pattern as the other activation mails.
	 */
	@Override
	public void mailActivateMailOTPToUser(String userKey, long dirid) throws OperationFailedException {
		User user = getUserForKey(userKey, dirid);

		String email = user.getEmailAddress();
		try {
			BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
					new InternetAddress(email),
					BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
					getChangeMailForMailOTPToUser(user));
		} catch (AddressException e) {
			logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		} catch (MailSendException e) {
			logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
		}
	}

    /**
     * Mails the inform groups that a user activated TOTP. A DirectoryNotFoundException or
     * OperationFailedException inside the loop is logged and ends the remaining keys.
     */
    @Override
	public void mailActivateTOTPToInformGroup(String userKey, long dirid) throws OperationFailedException {
		try {
			// The changed user is resolved before checking the setting and is passed into every
			// mail body.
			User changedUser = getUserForKey(userKey, dirid);

			String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
			if(informGroupString == null || informGroupString.equals("")){return;}

			String[] mappingKeysToInform = informGroupString.split(",");
			//send mail to all users
			for (String mappingKey : mappingKeysToInform) {	
				String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
				long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

					Collection<String> usernames;
					// Nested membership, so child-group members are informed too.
					usernames = findGroupMembersUsernames(diridToInform, groupname);
					for (String userNameToInform : usernames) {
						User user = getUserForKey(userNameToInform, diridToInform);

						String email = user.getEmailAddress();
						try {
							BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
									new InternetAddress(email),
									BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
									getChangeMailForTOTPToGroup(changedUser, user));
						} catch (AddressException e) {
							logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						} catch (MailSendException e) {
							logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						}
					}
				
			}
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on mailActivateTOTPToInformGroup");
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on mailActivateTOTPToInformGroup");
			}
    }
    
    /**
     * Same inform-group flow as mailActivateTOTPToInformGroup, with the FIDO mail body; its log
     * messages carry the TOTP method name.
     */
    @Override
	public void mailActivateFIDOToInformGroup(String userKey, long dirid) throws OperationFailedException {
		try {
			User changedUser = getUserForKey(userKey, dirid);

			String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
			if(informGroupString == null || informGroupString.equals("")){return;}

			String[] mappingKeysToInform = informGroupString.split(",");
			//send mail to all users
			for (String mappingKey : mappingKeysToInform) {	
				String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
				long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

					Collection<String> usernames;
					usernames = findGroupMembersUsernames(diridToInform, groupname);
					for (String userNameToInform : usernames) {
						User user = getUserForKey(userNameToInform, diridToInform);

						String email = user.getEmailAddress();
						try {
							BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
									new InternetAddress(email),
									BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
									getChangeMailForFIDOToGroup(changedUser, user));
						} catch (AddressException e) {
							logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						} catch (MailSendException e) {
							logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						}
					}
				
			}
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on mailActivateTOTPToInformGroup");
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on mailActivateTOTPToInformGroup");
			}
    }
	
	/**
	 * Same inform-group flow for activation of the identifier-based method.
	 */
	@Override
	public void mailActivateBelvoLixIDToInformGroup(String userKey, long dirid) throws OperationFailedException {
		try {
			User changedUser = getUserForKey(userKey, dirid);

			String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
			if(informGroupString == null || informGroupString.equals("")){return;}

			String[] mappingKeysToInform = informGroupString.split(",");
			//send mail to all users
			for (String mappingKey : mappingKeysToInform) {	
				String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
				long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

					Collection<String> usernames;
					usernames = findGroupMembersUsernames(diridToInform, groupname);
					for (String userNameToInform : usernames) {
						User user = getUserForKey(userNameToInform, diridToInform);

						String email = user.getEmailAddress();
						try {
							BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
									new InternetAddress(email),
									BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
									getChangeMailForBelvoLixIDToGroup(changedUser, user));
						} catch (AddressException e) {
							logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						} catch (MailSendException e) {
							logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						}
					}
				
			}
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on mailActivateTOTPToInformGroup");
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on mailActivateTOTPToInformGroup");
			}
	}
	
	/**
	 * Same inform-group flow for mail OTP activation, with its own log messages.
	 */
	@Override
	public void mailActivateMailOTPToInformGroup(String userKey, long dirid) throws OperationFailedException {
		try {
			User changedUser = getUserForKey(userKey, dirid);

			String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
			if(informGroupString == null || informGroupString.equals("")){return;}

			String[] mappingKeysToInform = informGroupString.split(",");
			//send mail to all users
			for (String mappingKey : mappingKeysToInform) {	
				String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
				long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

					Collection<String> usernames;
					usernames = findGroupMembersUsernames(diridToInform, groupname);
					for (String userNameToInform : usernames) {
						User user = getUserForKey(userNameToInform, diridToInform);

						String email = user.getEmailAddress();
						try {
							BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
									new InternetAddress(email),
									BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"),
									getChangeMailForMailOTPToGroup(changedUser, user));
						} catch (AddressException e) {
							logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						} catch (MailSendException e) {
							logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						}
					}
				
			}
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on mailActivateMailOTPToInformGroup");
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on mailActivateMailOTPToInformGroup");
			}
	}

	/**
	 * Mails the inform groups about a changed plugin setting, with setting name, old and new
	 * values and the changer.
	 */
	@Override
	public void mailChangeSettingToInformGroup(String settingName, String newValue, String oldValue, String changedByUserKey, long changedByDirid) {
		try {
			User changedBy = getUserForKey(changedByUserKey, changedByDirid);

			String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
			if(informGroupString == null || informGroupString.equals("")){return;}

			String[] mappingKeysToInform = informGroupString.split(",");
			//send mail to all users
			for (String mappingKey : mappingKeysToInform) {	
				String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
				long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

					Collection<String> usernames;
					usernames = findGroupMembersUsernames(diridToInform, groupname);
					for (String userNameToInform : usernames) {
						User user = getUserForKey(userNameToInform, diridToInform);

						String email = user.getEmailAddress();
						try {
							// A settings-specific subject is used instead of the "details changed"
							// subject of the other inform mails.
							BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(
									new InternetAddress(email),
									BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.settings.changed.topic"),
									getChangeMailForChangeSettingsToGroup(changedBy, user, settingName, newValue, oldValue));
						} catch (AddressException e) {
							logger.error("AddressException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						} catch (MailSendException e) {
							logger.error("MailSendException on sending Mail to User For Changes: " + e.getLocalizedMessage());
						}
					}
				
			}
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on mailChangeSettingToInformGroup");
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on mailChangeSettingToInformGroup");
			}
	}
	
	/**
	 * Delegates the FIDO reset to BelvoLixIDMappingExtractor; its checked exceptions propagate to
	 * the caller.
	 */
	@Override
	public void resetAllFIDO() throws DirectoryNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
		BelvoLixIDMappingExtractor.resetAllFIDO();
	}

	
	/**
	 * Creates a REST client for a directory that points at a remote Crowd server, from three
	 * directory attributes. It returns null if any of them is missing.
	 */
	@Override
	public CrowdClient getCrowdClientForDir(Directory dir) {
		String applicationName = dir.getValue("application.name");
		String applicationPassword = dir.getValue("application.password");
		String crowdURL = dir.getValue("crowd.server.url");
		logger.debug("Application Name for Crowd is: "+applicationName);
		logger.debug("Crowd Url for Crowd is: "+crowdURL);
		// All three of name, password and server URL must be non-null; empty strings still pass
		// this check.
		if(applicationName != null && applicationPassword != null && crowdURL != null){
			logger.debug("Try to create CrowdClient");
			// A new client is created on each call; this method keeps no reference to it.
			CrowdClient client = new RestCrowdClientFactory().newInstance(crowdURL, applicationName, applicationPassword);
			logger.debug("CrowdClient created");
			return client;
		}
		logger.error("One mandatory field for CrowdClient is null -> not create Client");
		return null;
	}
	
	/**
	 * Migrates older per-method group and user attributes into the combined settings, for each
	 * active directory. Groups or users already carrying the new attribute are skipped, so a
	 * second run changes nothing for them.
	 */
	@Override 
	public void changeToOneAttribute() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException{
		
		// Only active directories are migrated; inactive ones keep their old attributes.
		List<Directory> dirs = getAllDirectories();
		for (Directory directory : dirs) {
			try{
				HashSet<String> allGroupsWithAttributes = new HashSet<String>();

				// Each of the five queries restricts one old group attribute with an empty-string
				// contains term, and their results are merged into one set.
				EntityQuery<String> query1 = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
						.with(Restriction.on(PropertyUtils.ofTypeString("pwdallowed")).containing(""))
						.startingAt(0)
						.returningAtMost(EntityQuery.ALL_RESULTS);
				EntityQuery<String> query2 = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
						.with(Restriction.on(PropertyUtils.ofTypeString("passwordlessallowed")).containing(""))
						.startingAt(0)
						.returningAtMost(EntityQuery.ALL_RESULTS);
				EntityQuery<String> query3 = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
						.with(Restriction.on(PropertyUtils.ofTypeString("twostepallowed")).containing(""))
						.startingAt(0)
						.returningAtMost(EntityQuery.ALL_RESULTS);
				EntityQuery<String> query4 = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
						.with(Restriction.on(PropertyUtils.ofTypeString("mailotpallowed")).containing(""))
						.startingAt(0)
						.returningAtMost(EntityQuery.ALL_RESULTS);
				EntityQuery<String> query5 = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
						.with(Restriction.on(PropertyUtils.ofTypeString("totpallowed")).containing(""))
						.startingAt(0)
						.returningAtMost(EntityQuery.ALL_RESULTS);

				// The HashSet removes groups returned by more than one query, so each group is
				// converted once.
				allGroupsWithAttributes.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId(), query1));			
				allGroupsWithAttributes.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId(), query2));			
				allGroupsWithAttributes.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId(), query3));			
				allGroupsWithAttributes.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId(), query4));			
				allGroupsWithAttributes.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId(), query5));			
				
				List<String> allGroupsAsList = new ArrayList<String>(allGroupsWithAttributes);

				// The merged names are passed with the directory id to
				// fixGroupListForDirIDAndEscape, and each resulting key is processed separately.
				List<String> fixedGroups = BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(allGroupsAsList, directory.getId());

				for (String groupMappingKey : fixedGroups) {
					List<String> currentGroupAsList = new ArrayList<String>();
					currentGroupAsList.add(groupMappingKey);
					
					// The old values are read through the deprecated helpers below, one key at a
					// time.
					HashMap<String, String> pwdlessMappings = getPasswordlessGroupMappings(currentGroupAsList);
					HashMap<String, String> twostepMappings = getTwoStepGroupMappings(currentGroupAsList);
					HashMap<String, String> mailotpMappings = getMailOTPGroupMappings(currentGroupAsList);
					HashMap<String, String> totpMappings = getTOTPGroupMappings(currentGroupAsList);
					
					String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
					long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
					try {
						com.atlassian.crowd.model.group.GroupWithAttributes groupAttr = BelvoLixIDStaticAccessor.getDirectoryManager().findGroupWithAttributesByName(dirid, groupname);
						// A non-empty "belvolix.twofa" value marks the group as already converted
						// and skips it.
						String result =  groupAttr.getValue("belvolix.twofa");
						if(result != null && !result.equals("")){
							logger.debug("Settings for group " + groupname + " in dir "+ dirid +" already converted");
							continue;
						}
						
						logger.debug("Settings for group " + groupname + " in dir "+ dirid +" will be converted");
						
						// An old value counts as allowed only when it equals "activate". The
						// password value is queried above but not copied into the new settings.
						boolean pwdless = pwdlessMappings.get(groupMappingKey).equals("activate");
						boolean twoStep = twostepMappings.get(groupMappingKey).equals("activate");
						boolean mailOTP = mailotpMappings.get(groupMappingKey).equals("activate");
						boolean totp = totpMappings.get(groupMappingKey).equals("activate");

						// Settings start from the default constructor, and only methods marked
						// "activate" are switched to AuthIsAllowed.
						BelvoLixID2FASettings settings = new BelvoLixID2FASettings();
						if(pwdless){settings.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);}
						if(twoStep){settings.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);}
						if(mailOTP){settings.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);}
						if(totp){settings.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);}
						
						HashMap<String, BelvoLixID2FASettings> mappingToSave = new HashMap<String, BelvoLixID2FASettings>();
						mappingToSave.put(groupMappingKey, settings);
						// Saved one group at a time, so a failure for one group leaves the groups
						// converted before it in place.
						save2FAGroupMappings(mappingToSave);
						logger.debug("Settings for group " + groupname + " in dir "+ dirid +" converted");
					} catch (GroupNotFoundException e) {
						logger.error("GroupNotFoundException on save2FAGroupMappings in changeToOneAttribute for group: " + groupMappingKey);
					}

				}
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on save2FAGroupMappings in changeToOneAttribute for dir: " + directory.getId());
			}
			try{
				// Second pass: users with either old activation attribute are collected, with the
				// HashSet removing users found by both queries.
				HashSet<User> allUserWithActivated = new HashSet<User>();
				
				EntityQuery<User> queryForUser1 = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.
						on(PropertyUtils.ofTypeString("mailotpactive")).containing(""))
						.startingAt(0)
						.returningAtMost(EntityQuery.ALL_RESULTS);
				EntityQuery<User> queryForUser2 = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.
						on(PropertyUtils.ofTypeString("usedtotpbefore")).containing(""))
						.startingAt(0)
						.returningAtMost(EntityQuery.ALL_RESULTS);
				
				allUserWithActivated.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(directory.getId(), queryForUser1));
				allUserWithActivated.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(directory.getId(), queryForUser2));
				for (User user : allUserWithActivated) {
					// Attributes are re-read by the user's own directory id and name, so the skip
					// check sees the current stored state.
					UserWithAttributes userWithAttributes = BelvoLixIDStaticAccessor.getDirectoryManager().findUserWithAttributesByName(user.getDirectoryId(), user.getName());
					String result =  userWithAttributes.getValue("belvolix.activated");
					// A non-empty "belvolix.activated" value means the user was already converted.
					if(result != null && !result.equals("")){
						logger.debug("Activated Methods for user " + user.getName() + " in dir "+ user.getDirectoryId() +" already converted");
						continue;
					}
					logger.debug("Activated Methods for user " + user.getName() + " in dir "+ user.getDirectoryId() +" will be converted");

					boolean mailOTPActive = BelvoLixIDMappingExtractor.getMailOTPActiveForUserKey(getUserKeyForUsername(user.getName()), directory.getId());
					boolean totpActive = BelvoLixIDMappingExtractor.getTOTPActiveForUserKey(getUserKeyForUsername(user.getName()), directory.getId());
					// The identifier string is read by username and the user's directory; a
					// non-empty value sets the two-step flag.
					String secsignid = BelvoLixIDMappingExtractor.getBelvoLixIdStringForApplicationUserKey(user.getName(), user.getDirectoryId());

					BelvoLixID2FAActivatedSettings activatedsettings = new BelvoLixID2FAActivatedSettings();
					if(secsignid != null && !secsignid.equals("")){ activatedsettings.setTwoStepActive(true); }
					if(mailOTPActive){ activatedsettings.setMailOtpActive(true); }
					if(totpActive){ activatedsettings.setTotpActive(true); }
					// The activated flags are saved with the loop's directory id, which is the
					// directory the user was found in.
					save2FAActivatedSettingsForUserKey(getUserKeyForUsername(user.getName()), directory.getId(), activatedsettings );

					logger.debug("Activated Methods for user " + user.getName() + " in dir "+ user.getDirectoryId() +" converted");

				}
			}catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on updating ActivatedSettings");
			}
			catch(UserNotFoundException e){
				logger.error("UserNotFoundException on updating ActivatedSettings");
			}
		}
		// Two global flags record that the migration ran; they are written after the loop even if
		// some directories logged errors.
		BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createGlobalSettings().put("toAllSettingsAsOne", String.valueOf(true));
		BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createGlobalSettings().put("toAllSettingsAsOneNew", String.valueOf(true));
		logger.warn("Change To One Attribute done");
	}


	/**
	 * Legacy reader: merges the TOTP mappings of each mapping key's group into one map, with later
	 * keys overwriting equal entries.
	 */
	@Deprecated
	private HashMap<String, String> getTOTPGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		HashMap<String,String> result= new HashMap<String, String>();
		for (String mappingKey : groupNames) {
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

			result.putAll(BelvoLixIDMappingExtractor.getTOTPMappingsForGroup(groupname, dirid));
		}
		return result;
	}
	
	/**
	 * Legacy reader for mail OTP mappings, same merge rule as the TOTP helper.
	 */
	@Deprecated
	private HashMap<String, String> getMailOTPGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		HashMap<String,String> result= new HashMap<String, String>();
		for (String mappingKey : groupNames) {
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

			result.putAll(BelvoLixIDMappingExtractor.getMailOTPMappingsForGroup(groupname, dirid));
		}
		return result;
	}
	/**
	 * Legacy reader for the two-step mappings, same merge rule.
	 */
	@Deprecated
	private HashMap<String, String> getTwoStepGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		HashMap<String,String> result= new HashMap<String, String>();
		for (String mappingKey : groupNames) {
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

			result.putAll(BelvoLixIDMappingExtractor.getTwoStepMappingsForGroup(groupname, dirid));
		}
		return result;
	}
	/**
	 * Legacy reader for passwordless mappings, same merge rule.
	 */
	@Deprecated
	private HashMap<String, String> getPasswordlessGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		HashMap<String,String> result= new HashMap<String, String>();
		for (String mappingKey : groupNames) {
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

			result.putAll(BelvoLixIDMappingExtractor.getPasswordlessMappingsForGroup(groupname, dirid));
		}
		return result;
	}
	
	/**
	 * Reads the combined 2FA settings per group for a list of mapping keys, merged into one map
	 * keyed as returned by the extractor.
	 */
	private HashMap<String, BelvoLixID2FASettings> get2FAGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		HashMap<String,BelvoLixID2FASettings> result= new HashMap<String, BelvoLixID2FASettings>();
		for (String mappingKey : groupNames) {
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

			result.putAll(BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupname, dirid));
		}
		return result;
	}

	/**
	 * Sends an unauthenticated request to the plugin's login servlet, passing the current path as
	 * returnUrl so sendRedirect can bring the user back.
	 */
	@Override
	public void sendRedirectForNotAuthed(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
		String returnURL = httpServletReq.getRequestURI();
		// The context path is removed so the path is relative to the base URL. With context
		// "/crowd", "/crowd/console/x" becomes "/console/x".
		returnURL = returnURL.replace(httpServletReq.getContextPath(),"");

		// The path is appended as is, without URL encoding; the query string of the original
		// request is not carried over.
		httpServletResp.sendRedirect(getBaseUrl() + "/plugins/servlet/secsignid"+"?"+"returnUrl"+"="+returnURL);
	}

	/**
	 * Adds a user to the passwordless group. The user is looked up in the given directory, and the
	 * membership is made in the user's own directory.
	 */
	@Override
	public void addUserToPasswordless(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		User user = getUserForKey(userKey, dirid);

		try {
			// MembershipAlreadyExistsException is ignored, so calling this for an existing member
			// changes nothing.
			BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "PasswordlessAllowed");
		} catch (MembershipAlreadyExistsException e) {}
	}

	/**
	 * Same pattern for the two-step group: look up, then add idempotently.
	 */
	@Override
	public void addUserToTwoStep(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		User user = getUserForKey(userKey, dirid);

		try {
			BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SASecSignIDAllowed");
		} catch (MembershipAlreadyExistsException e) {}
	}

	/**
	 * Same pattern for the mail OTP group.
	 */
	@Override
	public void addUserToMailOTP(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		User user = getUserForKey(userKey, dirid);

		try {
			BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SAMailOTPAllowed");
		} catch (MembershipAlreadyExistsException e) {}
	}
	
	/**
	 * Same pattern for the TOTP group.
	 */
	@Override
	public void addUserToTOTP(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		User user = getUserForKey(userKey, dirid);

		try {
			BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SATOTPAllowed");
		} catch (MembershipAlreadyExistsException e) {}
	 }

	/**
	 * Same pattern for the FIDO group.
	 */
	@Override
	public void addUserToFIDO(String userKey, long dirid)	throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		User user = getUserForKey(userKey, dirid);

		try {
			BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SAFIDOAllowed");
		} catch (MembershipAlreadyExistsException e) {}
	}

	/**
	 * Link target for adding members to a group; it builds the same member-view URL as
	 * getGroupLink.
	 */
	@Override
	public String getGroupLinkToAdd(String groupName, long dirid) {
		String baseURL = getBaseUrl();
		return baseURL + "/console/secure/group/viewmembers.action?groupName=" + URLEncoder.encode(groupName, StandardCharsets.UTF_8) + "&directoryID=" + dirid;
	}

	/**
	 * Runs one user query against each active directory and concatenates the results; a user
	 * present in two directories appears twice.
	 */
	@Override
	public List<User> searchUsers(EntityQuery<User> query)	throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		List<User> result = new ArrayList<User>();
		List<Directory> dirs = getAllDirectories();
    DirectoryManager manager = BelvoLixIDStaticAccessor.getDirectoryManager();
		for (Directory directory : dirs) {
			result.addAll(manager.searchUsers(directory.getId(), query));
		}
		return result;
	}

	/**
	 * Link to the plugin manager page, built on the base URL.
	 */
	@Override
	public String getUPMLink() {
		return getBaseUrl() + "/plugins/servlet/upm?source=side_nav_manage_addons";
	}

	/**
	 * True only if the group is found; an unknown directory gives false instead of an exception.
	 */
	@Override
	public boolean checkGroupExists(String groupName, long dirid)	throws OperationFailedException {
		try {
			BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(dirid, groupName);
			return true;
		} catch (GroupNotFoundException e) {
			return false;
		} catch (DirectoryNotFoundException e) {
			return false;
		}
	}

	/**
	 * Adds a user to a named group in the directory where the application-wide lookup finds the
	 * user; an existing membership is ignored.
	 */
	@Override
	public void addUserToGroup(String username, String groupName) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		User user = getUserForKeyFirst(getUserKeyForUsername(username));

		try {
			BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), username, groupName);
		} catch (MembershipAlreadyExistsException e) {}
	}

	/**
	 * Lists members of a group given either as a mapping key or as a bare name. Results are merged
	 * in insertion order with duplicates removed.
	 */
	@Override
	protected Set<String> getUsernamesForGroupname(String groupToAdd) throws DirectoryNotFoundException, OperationFailedException {
		HashSet<String> _searchUsersSet = new LinkedHashSet<String>();
		// A semicolon marks a mapping key such as "ops;2", which restricts the search to that one
		// directory.
		if(groupToAdd.contains(";")){
			String group = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupToAdd);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupToAdd);
			
			_searchUsersSet.addAll(findGroupMembersUsernames(dirid, group));
			
			return _searchUsersSet;
		}
		
		// A bare name is searched in every active directory, so equally named groups in several
		// directories are merged.
		List<Directory> directories = getAllDirectories();
		for (Directory dir : directories) {
			_searchUsersSet.addAll(findGroupMembersUsernames(dir.getId(), groupToAdd));
		}
		
		return _searchUsersSet;

	}

	/**
	 * Reads the profile's username from the "name" entry of the context map; a missing entry gives
	 * null.
	 */
	@Override
	public String getUserNameForProfile(Map<String, Object> context) {
		return (String) context.get("name");
	}

	/**
	 * Records whether all five plugin groups exist in every active directory. The first missing
	 * group or operation failure stores false and stops.
	 */
	@Override
	public void checkGroupsCreated() {
		List<Directory> dirs = getAllDirectories();

		for (Directory directory : dirs) {
			// Lookups run in a fixed order; the first missing group throws and skips the remaining
			// checks for that directory.
			try {
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(), "PasswordlessAllowed");
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(), "2SAFIDOAllowed");
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(), "2SAMailOTPAllowed");
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(), "2SATOTPAllowed");
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(), "2SASecSignIDAllowed");
			} catch (GroupNotFoundException e) {
				BelvoLixIDCommonStaticAccessor.saveGroupsCreated(false);
				return;
			} catch (DirectoryNotFoundException e) {
			} catch (OperationFailedException e) {
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				logger.error("OperationFailedException on checkGroupsCreated for dir "+ directory.getName()+" ("+directory.getId()+")");
				// An operation failure is treated like a missing group: logged and recorded as not
				// created.
				BelvoLixIDCommonStaticAccessor.saveGroupsCreated(false);
				return;
			}
		}
		// Reached only when no directory reported a missing group; directories that vanished
		// meanwhile are skipped without effect.
		BelvoLixIDCommonStaticAccessor.saveGroupsCreated(true);
	}

	/**
	 * Updates the application named "crowd" so its attribute "insecureAuthenticationEnabled" is
	 * "true".
	 */
	@Override
	public void activateCrowdAccess() throws ApplicationNotFoundException, ApplicationManagerException {
		Application crowdApp = BelvoLixIDStaticAccessor.getApplicationManager().findByName("crowd");
		// A new ApplicationImpl is built from the found application and changed instead of the
		// returned object; the change takes effect only through update.
		ApplicationImpl crowdAppNew = ApplicationImpl.newInstance(crowdApp);
		crowdAppNew.setAttribute("insecureAuthenticationEnabled", "true");

		BelvoLixIDStaticAccessor.getApplicationManager().update(crowdAppNew);		
	}

	/**
	 * Clears the SSO cookie by sending an empty cookie with the same name, path and domain rules
	 * as the login methods and max age 0.
	 */
	@Override
	public boolean logoutUser(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {
		String tokenName = BelvoLixIDStaticAccessor.getTokenKey();
		Cookie cookie = null;
		if (tokenName != null) {
			cookie = new Cookie(tokenName, "");
		}
		if (cookie == null) {
			cookie = new Cookie("crowd.token_key","");
		}
		cookie.setPath("/");
		// Max age 0 tells the browser to delete the cookie; the browser replaces it only if name,
		// path and domain match the login cookie.
		cookie.setMaxAge(0);
		try {
			// If the property manager is missing, the resulting exception is caught below and the
			// cookie is sent without a domain.
			String domainName = BelvoLixIDStaticAccessor.getPropertyManager().getDomain();
			if (domainName != null) {
				cookie.setDomain(domainName.startsWith(".") ? domainName.substring(1) : domainName);
			}
		} catch (Exception e) {
			logger.error("Could not get domain property for crowd SSO cookie: "+e.getMessage(), e);
		}
		httpServletResp.addCookie(cookie);
		// Returns true once the cookie is added; server-side tokens are not touched here.
		return true;
	}

}
