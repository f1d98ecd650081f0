package com.belvolix.atlassian.common.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenInfoResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class handles all belvolix id specific methods you might need for a
 * newly created application.
 * 
 */
public class BelvoLixIDAuthenticationUtil
{

	/**
	 * This method fetches a BelvoLix ID for the given user or null is there isnt
	 * one
	 * 
	 * @param dataAccessor
	 *            Application specific dataAccessor to be used
	 * @param user
	 *            Atlassian User to find the stored id for
	 * @param userKey
	 *            User key of the user to be found
	 * @return Saved BelvoLix ID or null
	 * @throws ApplicationPermissionException
	 * @throws DirectoryNotFoundException
	 * @throws UserNotFoundException
	 * @throws OperationFailedException
	 * @throws InvalidAuthenticationException
	 * 
	 * can throw any of the exceptions which are thrown by getBelvoLixIdStringForApplicationUserKey
	 */
	public static String getBelvoLixIdForUser (BelvoLixIDDataAccessor dataAccessor, User user, String userKey) throws ApplicationPermissionException,
	        DirectoryNotFoundException,
	        UserNotFoundException,
	        OperationFailedException,
	        InvalidAuthenticationException
	{
		String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey (userKey, user.getDirectoryId ());
		String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds (idString);

		// Only the first mapped ID is returned; an empty mapping gives null rather than an empty
		// string.
		if (idArray.length != 0)
			return idArray[0];
		return null;

	}

	
	/**
	 * This method delivers a List of all BelvoLixIDRESTAuthenticationMethod which are available
	 * and active for a given user. You need to specifiy the BelvoLix ID of the user.
	 * The BelvoLix ID can be fetched with getBelvoLixIdForUser
	 * or tryFindAutoFillBelvoLixId method.
	 * 
	 * @param request Current HttpRequest
	 * @param user Atlassian user object to find the saved ActivationInfo
	 * @param userKey User key of the user
	 * @param belvoLixId BelvoLix ID of the user
	 * @return List of BelvoLixIDRESTAuthenticationMethod which are activated and allowed
	 * @throws ApplicationPermissionException
	 * @throws DirectoryNotFoundException
	 * @throws UserNotFoundException
	 * @throws OperationFailedException
	 * @throws InvalidAuthenticationException
	 * @throws BelvoLixIDRESTException
	 * @throws DirectoryPermissionException
	 */
	public static List<BelvoLixIDRESTAuthenticationMethod> getAvailableMethodsForActivation (
	        HttpServletRequest request,
	        User user,
	        String userKey,
	        String belvoLixId) throws ApplicationPermissionException,
	        DirectoryNotFoundException,
	        UserNotFoundException,
	        OperationFailedException,
	        InvalidAuthenticationException,
	        BelvoLixIDRESTException,
	        DirectoryPermissionException
	{
		List<BelvoLixIDRESTAuthenticationMethod> methods = new ArrayList<BelvoLixIDRESTAuthenticationMethod> ();

		// A missing or empty ID gives an empty list, so no server call is made for it.
		if (belvoLixId == null || belvoLixId.equals (""))
			return methods;

		// The ID must exist on the server before any settings are read; otherwise the list stays
		// empty.
		boolean checked = BelvoLixIDServerRESTConnector.checkBelvoLixID (belvoLixId);

		if (!checked)
			return methods;

		// The settings come from the session cache for up to 120 seconds, so admin changes can
		// take that long to show up here.
		BelvoLixID2FASettings settingsForUser = get2FASettingsFromUserKey (request, userKey, user.getDirectoryId ()); // cached in the session for speed

		// check which auth methods are allowed
		Integer passwordlessAllowed = settingsForUser.getPasswordlessAllowed ();
		Integer twoStepAllowed = settingsForUser.getTwoStepAllowed ();
		Integer totpAllowed = settingsForUser.getTotpAllowed ();
		Integer mailotpAllowed = settingsForUser.getMailOtpAllowed ();
		Integer fidoAllowed = settingsForUser.getFidoAllowed ();

		// The BelvoLix ID method counts as allowed when either two-step or passwordless is allowed.
		boolean twoStepEnabled = (twoStepAllowed.equals (BelvoLixIDCommonConstants.AuthIsAllowed) || passwordlessAllowed.equals (BelvoLixIDCommonConstants.AuthIsAllowed));
		boolean totpEnabled = totpAllowed.equals (BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean fidoEnabled = fidoAllowed.equals (BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean mailOtpEnabled = mailotpAllowed.equals (BelvoLixIDCommonConstants.AuthIsAllowed);

		// This is cached in the session for 120 seconds, like the allowed settings, but under its
		// own keys.
		BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey (request, userKey, user.getDirectoryId ());

		// check which auth methods are activated

		boolean twoStepActive = activatedSettings.isTwoStepActive ();
		boolean totpActive = activatedSettings.isTotpActive ();
		boolean mailOtpActive = activatedSettings.isMailOtpActive ();
		boolean fidoActive = activatedSettings.isFidoActive ();

		// check a possible TOKEN

		BelvoLixIDRESTAccessTokenInfoResponse accessTokenInfoResponse = BelvoLixIDServerRESTConnector.getAccessTokenInfo (belvoLixId);

		// With an access token in place, the server's list of methods replaces the local
		// allowed/activated checks entirely.
		if (accessTokenInfoResponse.isAccessAllowedWithoutToken ()) // no token - proceed normal
		{
			// A method is offered only when it is both allowed and activated by the user.
			if (twoStepEnabled && twoStepActive)
			{
				methods.add (BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID);
			}

			if (totpEnabled && totpActive)
			{
				methods.add (BelvoLixIDRESTAuthenticationMethod.TOTP);
			}

			if (fidoEnabled && fidoActive)
			{
				methods.add (BelvoLixIDRESTAuthenticationMethod.FIDO);
			}

			if (mailOtpEnabled && mailOtpActive)
			{
				methods.add (BelvoLixIDRESTAuthenticationMethod.MAIL_OTP);
			}
		} else
		{
			methods.addAll (Arrays.asList (accessTokenInfoResponse.getAuthenticationMethods ()));
		}
		return methods;

	}

	/**
	 * This method tells if the ST is protected by the AccessToken. Usefull to
	 * offer a manual workflow to apply when the token is activated
	 * 
	 * @param belvoLixId BelvoLix ID of the user
	 * @param methodToActivate BelvoLixIDRestAuthenticationMethod to be checked
	 * @return true if the Access token is activated, else false
	 * @throws BelvoLixIDRESTException
	 */
	public static boolean isAccessTokenRequiredForActivation (String belvoLixId, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException
	{
		// Mail OTP and UNKNOWN never need the access token, so no server call is made for them.
		if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.MAIL_OTP || methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN)
			return false;

		BelvoLixIDRESTAccessTokenInfoResponse accessTokenInfoResponse = BelvoLixIDServerRESTConnector.getAccessTokenInfo (belvoLixId);

		return !accessTokenInfoResponse.isAccessAllowedWithoutToken ();
	}

	/**
	 * This method tries to find a autofill BelvoLixID
	 * 
	 * @param user Atlassian user where the autofill id should be found
	 * @param indexed if true a index after the autofill id will be returned, if the autofill id is taken
	 * @return An possible BelvoLix ID to activate or "" if no autofill option is activated
	 * 
	 * can throw a BelvoLixIDRESTException if it tries to find a free indexed autofil id and there is an unexsecpted server error
	 * @throws BelvoLixIDRESTException
	 * 
	 */
	public static String tryFindAutoFillBelvoLixId (User user, boolean indexed) throws BelvoLixIDRESTException
	{
		boolean autoFillMail;
		boolean autoFillUser;
		boolean autoFillUserCompany;
		boolean autoFillPattern;
			autoFillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail ();
			autoFillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername ();
			autoFillUserCompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany ();
			autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern ();
		

		String belvoLixId = null;

		// The options are checked in order and the first one set wins, even if several are
		// enabled.
		if (autoFillMail)
		{
			// The value is lower-cased to match the form of the IDs generated here.
			belvoLixId = user.getEmailAddress ().toLowerCase ();

		} else if (autoFillUser)
		{
			// Spaces in the username become underscores, so "John Doe" gives "john_doe".
			belvoLixId = user.getName ().toLowerCase ().replace (" ", "_");

		} else if (autoFillUserCompany)
		{
			// With username "John Doe", this gives "john_doe@" followed by the cleaned,
			// lower-cased company name.
			belvoLixId = user.getName ().toLowerCase ().replace (" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName ();

		} else if (autoFillPattern)
		{
			String result = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern ();
			// Each placeholder is replaced in turn; a pattern "%username%.%index%" with username
			// "A B" gives "a_b.".
			result = result.replace ("%username%", user.getName ().toLowerCase ().replace (" ", "_"));
			result = result.replace ("%displayname%", user.getDisplayName ().replace (" ", "").toLowerCase ());
			result = result.replace ("%mail%", user.getEmailAddress ().toLowerCase ());
			// %index% is removed here; when a suffix is needed, the indexed branch appends it
			// after the whole ID.
			result = result.replace ("%index%", "");
			// Lower-cased again so literal text in the pattern also ends up lower case.
			result = result.toLowerCase ();

			belvoLixId = result;
		}

		// Null means no autofill option is enabled, and the documented result for that case is "".
		if (belvoLixId == null)
		{
			return "";
		} else
		{
			if (indexed)
			{
				// The plain ID is used when the server reports it as not taken.
				if (!BelvoLixIDServerRESTConnector.checkBelvoLixID (belvoLixId))
				{
					return belvoLixId;
				} else
				{
					// Suffixes are tried from 1 upward until a free one is found, so "a_b" taken
					// gives "a_b1", then "a_b2" and so on. The loop has no upper bound and makes
					// one server call per try.
					int index = 1;
					while (true)
					{
						if (!BelvoLixIDServerRESTConnector.checkBelvoLixID (belvoLixId + index))
						{
							break;
						}
						index++;
					}

					return belvoLixId + index;
				}
			} else
				return belvoLixId;
		}
	}

	/**
	 * Use this method to store an BelvoLix ID for the current user by himself.
	 * This method will log via the dataAccessor an entry in the auditLog and if
	 * activated trigger E-Mails to the user and the admins
	 * 
	 * @param request Current get request
	 * @param dataAccessor Application specific BelvoLixIDDataAccessor
	 * @param user Atlassian user whos BelvoLix ID should be saved
	 * @param belvoLixId BelvoLix ID to store for the given user
	 * 
	 * can throw any exception which can be thrown by one of the following
	 * methods: logAutomaticUserChangeToAuditLog,
	 * mailChangeBelvoLixIDToUser,
	 * mailChangeBelvoLixIDToInformGroup,
	 * getGroupMappingKeysForUserKey,
	 * saveBelvoLixIDForUserKey
	 * 
	 */
	public static void saveBelvoLixIdForUser (
	        HttpServletRequest request,
	        BelvoLixIDDataAccessor dataAccessor,
	        User user,
	        String belvoLixId) throws InvalidAuthenticationException,
	        DirectoryPermissionException,
	        OperationFailedException,
	        ApplicationPermissionException,
	        OperationNotPermittedException,
	        NamingException,
	        DirectoryNotFoundException,
	        com.atlassian.crowd.exception.runtime.OperationFailedException,
	        UserNotFoundException
	{

		// get the userKey for the user
		String userKey = dataAccessor.getUserKeyForUsername (user.getName ());
		long directoryId = user.getDirectoryId ();

		// save the id and log it

		// save the belvolix id for the user key

		dataAccessor.saveBelvoLixIDForUserKey (userKey, directoryId, belvoLixId);

		// log it to the auditlogfile

		dataAccessor.logAutomaticUserChangeToAuditLog (userKey, directoryId, belvoLixId, request.getRemoteAddr ());

		// inform the user
		if (BelvoLixIDCommonStaticAccessor.getInformUser ())
		{
			// The user is both the one changed and the one who made the change, so the same key
			// and directory are passed twice.
			dataAccessor.mailChangeBelvoLixIDToUser (userKey, directoryId, userKey, directoryId, belvoLixId);
		}

		// inform the administrator - check if the group is observed
		List<String> groupMappingKeys = dataAccessor.getGroupMappingKeysForUserKey (userKey, directoryId);
		// Admins are mailed only when informing is enabled and one of the user's groups is
		// observed.
		if (BelvoLixIDCommonStaticAccessor.getInformAdmin () && BelvoLixIDCommonStaticAccessor.isUserObserved (groupMappingKeys))
		{
			dataAccessor.mailChangeBelvoLixIDToInformGroup (userKey, directoryId, userKey, directoryId, belvoLixId);
		}
	}
	

	/**
	 * This method returns the MappingKey of the currently logged in user
	 * 
	 * @param request Current get request
	 * @return The MappingKey of the currently logged in user
	 */
	public static String getMappingKeyFromRequest (HttpServletRequest request)
	{
		// getSession() creates a session if there is none, so this never sees a null session.
		HttpSession session = request.getSession ();

		return BelvoLixIDHttpSessionUtil.getUserMappingKey (session);

	}
	/**
	 * This method returns the UserKey of the currently logged in user
	 * 
	 * @param request Current get request
	 * @return The UserKey of the currently logged in user
	 */
	public static String getUserKeyFromRequest (HttpServletRequest request)
	{
		String mappingKey = getMappingKeyFromRequest (request);
		// With no mapping key in the session, no user is logged in and null is returned.
		if (mappingKey != null)
		{
			return BelvoLixIDMappingUtils.getUserKeyFromMappingKey (mappingKey);
		} else
			return null;
	}

	public static User getUserFromRequest (HttpServletRequest request, BelvoLixIDDataAccessor dataAccessor)
	{
		String userKey = getUserKeyFromRequest (request);
		if (userKey == null)
			return null;

		try
		{
			// A lookup failure is reported as null, just like a missing user.
			return dataAccessor.getUserForKeyFirst (userKey);
		} catch (OperationFailedException e)
		{
			return null;
		}

	}

	private static BelvoLixID2FASettings get2FASettingsFromUserKey (HttpServletRequest request, String userKey, long dirid) throws OperationFailedException,
	        InvalidAuthenticationException,
	        ApplicationPermissionException,
	        DirectoryNotFoundException
	{
		// Cache keys are the user key and directory ID joined directly, plus a suffix, so each
		// user and directory pair has its own entries in the session.
		Object attributeTime = request.getSession ().getAttribute (userKey + dirid + "settingstime");

		if (attributeTime != null)
		{
			Date timeNow = new Date ();
			Date timeAttribute = (Date) attributeTime;

			// Entries younger than 120000 ms (2 minutes) are reused; older ones are reloaded.
			if (timeNow.getTime () - timeAttribute.getTime () < 120000)
			{
				// we can use the cache data
				Object fromSession = request.getSession ().getAttribute (userKey + dirid + "2fasettings");
				// The settings are stored as a string and rebuilt on each read, so the object is
				// never shared between calls.
				if (fromSession != null)
					return new BelvoLixID2FASettings ((String) fromSession);
				else
				{
					// The timestamp can be present while the data is not, so this case reloads and
					// restamps both.
					BelvoLixID2FASettings settings = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor ().get2FASettingsFromUserKey (userKey, dirid);
					request.getSession ().setAttribute (userKey + dirid + "2fasettings", settings.toString ());
					request.getSession ().setAttribute (userKey + dirid + "settingstime", new Date ());

					return settings;
				}
			} else
			{
				BelvoLixID2FASettings settings = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor ().get2FASettingsFromUserKey (userKey, dirid);
				request.getSession ().setAttribute (userKey + dirid + "2fasettings", settings.toString ());
				request.getSession ().setAttribute (userKey + dirid + "settingstime", new Date ());

				return settings;

			}
		} else
		{
			BelvoLixID2FASettings settings = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor ().get2FASettingsFromUserKey (userKey, dirid);

			request.getSession ().setAttribute (userKey + dirid + "2fasettings", settings.toString ());
			request.getSession ().setAttribute (userKey + dirid + "settingstime", new Date ());

			return settings;
		}

	}

	private static BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey (HttpServletRequest request, String userKey, long dirid) throws OperationFailedException,
	        ApplicationPermissionException,
	        InvalidAuthenticationException,
	        BelvoLixIDRESTException,
	        UserNotFoundException,
	        DirectoryNotFoundException
	{
		// The key suffixes here differ from those of the allowed settings, so the two caches
		// expire on their own.
		Object attributeTime = request.getSession ().getAttribute (userKey + dirid + "activatedsettingstime");

		if (attributeTime != null)
		{
			Date timeNow = new Date ();
			Date timeAttribute = (Date) attributeTime;

			// Same 120000 ms (2 minute) lifetime as the allowed settings cache.
			if (timeNow.getTime () - timeAttribute.getTime () < 120000)
			{

				Object fromSession = request.getSession ().getAttribute (userKey + dirid + "2faactivatedsettings");
				if (fromSession != null)
					return new BelvoLixID2FAActivatedSettings ((String) fromSession);
				else
				{
					BelvoLixID2FAActivatedSettings settings = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor ().get2FAActivatedSettingsFromUserKey (userKey, dirid);
					request.getSession ().setAttribute (userKey + dirid + "2faactivatedsettings", settings.toString ());
					request.getSession ().setAttribute (userKey + dirid + "activatedsettingstime", new Date ());

					return settings;
				}
			} else
			{
				BelvoLixID2FAActivatedSettings settings = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor ().get2FAActivatedSettingsFromUserKey (userKey, dirid);
				request.getSession ().setAttribute (userKey + dirid + "2faactivatedsettings", settings.toString ());
				request.getSession ().setAttribute (userKey + dirid + "activatedsettingstime", new Date ());

				return settings;

			}
		} else
		{
			BelvoLixID2FAActivatedSettings settings = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor ().get2FAActivatedSettingsFromUserKey (userKey, dirid);

			request.getSession ().setAttribute (userKey + dirid + "2faactivatedsettings", settings.toString ());
			request.getSession ().setAttribute (userKey + dirid + "activatedsettingstime", new Date ());

			return settings;
		}

	}

}
