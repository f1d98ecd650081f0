/*
 * Gathers the data a profile web panel needs to render a user's two-factor authentication state.
 * getContextMap resolves the profile's user and reads the methods that user may use and has
 * active. It works out which methods can still be offered for activation, adds trusted-device
 * details when viewers look at their own profile, and adds group mappings and global switches. It
 * returns the incoming context unchanged when no user resolves. All lookups go through the static
 * data accessor, and getTrustDeviceTokenFromRequest is its only helper. A failure while reading
 * settings resets every method flag to fixed defaults, while other lookup failures are logged and
 * leave null or empty values.
 */
package com.belvolix.atlassian.common.contextprovider;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.PermissionException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.atlassian.common.util.BelvoLixIDTemplateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a web ContextProvider: the plugin framework calls init once with the module's
 * parameters, then getContextMap for each render.
 */
@SuppressWarnings("deprecation")
public class BelvoLixIDUserInfoProvider implements ContextProvider
{
	private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDUserInfoProvider.class);
	
    /**
     * Parameters are ignored, so the provider holds no configuration and no state besides the
     * logger.
     */
    public void init(Map<String, String> params) throws PluginParseException
    {
    }
    
    public Map<String, Object> getContextMap(Map<String, Object> context)
    {	  
    	// The request can be null; the trust-device step and the contextPath entry check for this
    	// before using it.
    	HttpServletRequest request = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getRequestFromContext(context);
    	
    	User StorageApplicationUser = null;
    	
    	User ApplicationUserCurrentlyLoggedIn = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserCurrentlyLoggedIn();
		
    	// The admin flag describes the viewer, not the profile owner, and is exported later as the
    	// string "true" or "false".
    	boolean userIsAdmin = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().isUserAdmin(ApplicationUserCurrentlyLoggedIn);
    	
    	logger.debug("context map of user provider: " + BelvoLixIDMappingUtils.toString(context));
    	
    	// The profile owner is taken from the context and turned into a user key; that key drives
    	// every later lookup, not the viewer's identity.
    	String profileUserName = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserNameForProfile(context);
    	String profileKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(profileUserName);
    	
    	// A "dirid" entry must be a String holding a decimal number, because the cast and
    	// Long.parseLong here are not inside the try block.
    	if (context.get("dirid") != null)
        {
        	long profileDirectoryId = Long.parseLong((String)context.get("dirid"));
        	try
        	{
        		// Any of the three caught exceptions leaves StorageApplicationUser null, which
        		// makes the method return the context unchanged.
        		StorageApplicationUser = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserForKey(profileKey, profileDirectoryId);
			}
        	catch (OperationFailedException e)
        	{
        		logger.error("OperationFailedException on getContextMap in InfoProvider");
			} 
        	catch (UserNotFoundException e) 
        	{
        		logger.error("UserNotFoundException on getContextMap in InfoProvider");
			}
        	catch (DirectoryNotFoundException e) 
        	{
        		logger.error("DirectoryNotFoundException on getContextMap in InfoProvider");
			}
        }
        else
        {
        	try
        	{
				// Without a directory id the user is looked up by key alone.
				StorageApplicationUser = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserForKeyFirst(profileKey);
			} 
        	catch (OperationFailedException e)
        	{
        		logger.error("OperationFailedException on getContextMap in InfoProvider");
			}
        }
        
        
        logger.debug("profile user name is " + profileUserName);
       
    	// Every map entry below depends on a resolved user; otherwise control goes to the final
    	// else branch.
    	if (StorageApplicationUser != null) 
    	{	
    		logger.debug("got application user '" + StorageApplicationUser + "' and profile user name '" + profileUserName + "'");
    		
    		HashMap<String, Object> map = new HashMap<>();
    		
    		boolean fidoSupportEnabled = BelvoLixIDCommonStaticAccessor.isFIDOSupported();
    		BelvoLixIDCommonStaticAccessor.getNoAccessPass();
    		
            BelvoLixID2FASettings settingsOfUser = null;
            BelvoLixID2FAActivatedSettings activatedSettings = null;

    		// Each boolean flag declared here is always overwritten before use, by the try block
    		// on success or by the catch reset on any failure.
    		boolean isPasswordAuthEnabled = true, isPasswordLess = false, isTwoStep = false, isMailOTP = false, isTOTP = false, isFIDO = false;
    		boolean isTwoStepActive = false, isMailOTPActive = false, isTOTPActive = false, isFIDOActive = false;
    		boolean answerCodeIsTwoStep = false, answerCodeIsTOTP = false, answerCodeIsFIDO = false, answerCodeIsMailOTP = false;

    		boolean isActivateNewMethodShown = false, isActivateTwoStepShown = false, isActivateMailOTPShown = false, isActivateTOTPShown = false, isActivateFIDOShown = false;
    		boolean showMethodActivationDialogAfterLogin = false;
    		String secsignidstr = "";
    		
    		try 
    		{
    			// Both settings objects are keyed by the profile key and the directory the user
    			// was found in. A null result makes the equals calls below throw, and that lands
    			// in the catch with default values.
    			settingsOfUser = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().get2FASettingsFromUserKey(profileKey, StorageApplicationUser.getDirectoryId());
    			activatedSettings = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().get2FAActivatedSettingsFromUserKey(profileKey, StorageApplicationUser.getDirectoryId());
    			
    			// A method counts as allowed only when its stored value equals AuthIsAllowed; FIDO
    			// additionally needs global FIDO support.
    			isPasswordAuthEnabled = settingsOfUser.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
    			isPasswordLess = settingsOfUser.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
    			isTwoStep = settingsOfUser.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
    			isMailOTP = settingsOfUser.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
    			isTOTP = settingsOfUser.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
    			isFIDO = settingsOfUser.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed) && fidoSupportEnabled;
    			
    			//set isTwoStepActive to false if 2sa for secsignid is not allowed
    			if(!isTwoStep)
    			{
    				// This changes the activatedSettings object itself, so the object later
    				// exported as "activatedSettings" also shows two-step inactive.
    				activatedSettings.setTwoStepActive(false);
    			}
    			
        		isTwoStepActive = activatedSettings.isTwoStepActive();
        		isMailOTPActive = activatedSettings.isMailOtpActive();
        		isTOTPActive = activatedSettings.isTotpActive();
        		isFIDOActive = activatedSettings.isFidoActive() && fidoSupportEnabled;

        		isActivateTwoStepShown = (isPasswordLess || isTwoStep) && !isTwoStepActive;
        		isActivateMailOTPShown = isMailOTP && !isMailOTPActive;
        		isActivateTOTPShown = isTOTP && !isTOTPActive;
        		// Unlike the other three offers, the FIDO offer does not look at whether FIDO is
        		// already active.
        		isActivateFIDOShown = isFIDO && fidoSupportEnabled;

        		// True only when none of the four methods is active; an active TOTP alone makes it
        		// false. It is exported as "firstMethod".
        		showMethodActivationDialogAfterLogin = !isTwoStepActive && !isMailOTPActive && !isTOTPActive &&  !isFIDOActive;
        		
        		isActivateNewMethodShown = false;
    			
    			// Any single offer is enough to set the combined "canActivateNewMethod" flag.
    			if(isActivateTwoStepShown || isActivateMailOTPShown || isActivateTOTPShown || isActivateFIDOShown)
    			{
    				isActivateNewMethodShown = true;
    			}
	
    			secsignidstr = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getBelvoLixIdStringForApplicationUserKey(profileKey, StorageApplicationUser.getDirectoryId());
		    	// The methods available for activation depend on the request, the user, the key
		    	// and the ID string. Membership of each enum value sets one answer-code flag, and
		    	// FIDO is again gated on global support.
		    	List<BelvoLixIDRESTAuthenticationMethod> allAuthenticationsMethodsForThisUser = BelvoLixIDAuthenticationUtil.getAvailableMethodsForActivation(request, StorageApplicationUser, profileKey, secsignidstr);
		    	answerCodeIsTwoStep = allAuthenticationsMethodsForThisUser.contains(BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID);
				answerCodeIsTOTP = allAuthenticationsMethodsForThisUser.contains(BelvoLixIDRESTAuthenticationMethod.TOTP);
				answerCodeIsFIDO = allAuthenticationsMethodsForThisUser.contains(BelvoLixIDRESTAuthenticationMethod.FIDO) && fidoSupportEnabled;
				answerCodeIsMailOTP = allAuthenticationsMethodsForThisUser.contains(BelvoLixIDRESTAuthenticationMethod.MAIL_OTP);
			}
			catch (Exception e)
			{
				// Reached on any exception in the try block, including a null settings object. It
				// leaves password login allowed, nothing else allowed, active or offered, and
				// firstMethod true. settingsOfUser, activatedSettings and secsignidstr keep
				// whatever was assigned before the failure and are still exported.
				isPasswordAuthEnabled = true;
				isPasswordLess = false;
				isTwoStep = false;
				isMailOTP = false;
				isTOTP = false;
				isFIDO = false;
				
				isTwoStepActive = false;
				isMailOTPActive = false;
				isTOTPActive = false;
				isFIDOActive = false;
	
				isActivateNewMethodShown = false;
				isActivateTwoStepShown = false;
				isActivateMailOTPShown = false;
				isActivateTOTPShown = false;
				isActivateFIDOShown = false;
				showMethodActivationDialogAfterLogin = true;
				
				answerCodeIsTwoStep = false;
				answerCodeIsTOTP = false;
				answerCodeIsFIDO = false;
				answerCodeIsMailOTP = false;
			}
		
    		map.put("userName", StorageApplicationUser.getName());
    		map.put("userKey", profileKey);
    		// Trust-device entries are added only when the viewer is the profile owner and a
    		// request exists; otherwise the "deviceTrusted" and "multipleDevicesTrusted" keys are
    		// absent from the map.
    		boolean ownProfile = StorageApplicationUser.equals(ApplicationUserCurrentlyLoggedIn);
    		
    		if(ownProfile && request != null)
    		{
    			// Starting with an empty list means a failed lookup is treated as zero trusted
    			// devices.
    			List<BelvoLixIDTrustDeviceToken> allTrustDeviceTokensForUser = new ArrayList<BelvoLixIDTrustDeviceToken>();
    			try
    			{
    				allTrustDeviceTokensForUser = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getAllTrustDeviceTokens(profileKey, StorageApplicationUser.getDirectoryId());
    			} 
    			catch (UserNotFoundException e)
    			{
    				logger.error("UserNotFoundException on getAllTrustDeviceTokens for UserInfoProvider"); 
    				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    			}
    			catch (OperationFailedException e)
    			{
    				logger.error("OperationFailedException on getAllTrustDeviceTokens for UserInfoProvider"); 
    				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    			}
    			catch (InvalidAuthenticationException e) 
    			{
    				logger.error("InvalidAuthenticationException on getAllTrustDeviceTokens for UserInfoProvider"); 
    				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				} 
    			catch (ApplicationPermissionException e) 
    			{
    				logger.error("ApplicationPermissionException on getAllTrustDeviceTokens for UserInfoProvider");
    				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				} 
    			catch (DirectoryNotFoundException e)
    			{
    				logger.error("DirectoryNotFoundException on getAllTrustDeviceTokens for UserInfoProvider"); 
    				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				} 
    			catch (PermissionException e)
    			{
    				logger.error("PermissionException on getAllTrustDeviceTokens for UserInfoProvider"); 
    				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				}
    			
    			// Null when the request has no matching cookie or the lookup fails, in which case
    			// the device counts as untrusted.
    			BelvoLixIDTrustDeviceToken currentTrustDeviceToken = getTrustDeviceTokenFromRequest(profileKey, StorageApplicationUser.getDirectoryId(), request);
    			
    			boolean shownThisDeviceIsTrusted = allTrustDeviceTokensForUser.contains(currentTrustDeviceToken);
    			map.put("deviceTrusted", shownThisDeviceIsTrusted);
    			
    			// Counts trusted devices other than this one. Trusted with 2 tokens gives true,
    			// trusted with 1 token gives false, and untrusted with 1 token gives true.
    			boolean moreThanOneDeviceIsTrusted = (shownThisDeviceIsTrusted && allTrustDeviceTokensForUser.size() > 1) || (!shownThisDeviceIsTrusted && allTrustDeviceTokensForUser.size() > 0);
    			map.put("multipleDevicesTrusted", moreThanOneDeviceIsTrusted);
    		}
    		
    		// Stays null if either lookup throws, and that null is still put into the map.
    		HashMap<String, BelvoLixID2FASettings> groupMappingsOfUser = null;
    		try 
    		{
    			List<String> allGroupMappingKeysForThisUser = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getGroupMappingKeysForUserKey(profileKey, StorageApplicationUser.getDirectoryId());
    			groupMappingsOfUser = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().get2FASettingsForGroups(allGroupMappingKeysForThisUser);
    		}
    		catch (OperationFailedException e) 
    		{
    			logger.error("OperationFailedException on ViewUserfilter");
			} 
    		catch (InvalidAuthenticationException e) 
    		{
    			logger.error("InvalidAuthenticationException on ViewUserfilter");
    		} 
    		catch (ApplicationPermissionException e) 
    		{
    			logger.error("ApplicationPermissionException on ViewUserfilter");
    		} 
    		catch (DirectoryNotFoundException e)
    		{
    			logger.error("DirectoryNotFoundException on ViewUserfilter");
    		}
    		map.put("groupMappingsOfUser", groupMappingsOfUser);
    		
    		// A context may hold no request (see the trust-device entries above); the path is then empty.
    		map.put("contextPath", request != null ? request.getContextPath() : "");
    		map.put("templateHelper", new BelvoLixIDTemplateHelper());
    		map.put("user2FASettings", settingsOfUser);
    		map.put("activatedSettings", activatedSettings);
    		map.put("directoryID", StorageApplicationUser.getDirectoryId());
    		map.put("ownProfile", ownProfile);
    		map.put("pwdAllowed", isPasswordAuthEnabled);
    		map.put("secsignidstr", secsignidstr);
    		map.put("passwordlessAllowed", isPasswordLess);
    		map.put("mailotpAllowed", isMailOTP);
    		map.put("twoStepAllowed", isTwoStep);
    		
    		// This flag is stored as a String, unlike the other boolean flags, which are stored as
    		// Boolean objects.
    		map.put("logged-in-isadmin", String.valueOf(userIsAdmin));
    		
    		map.put("totpAllowed", isTOTP);
    		map.put("fidoAllowed", isFIDO);

    		// Lets the template compare the raw allowed values in "user2FASettings" against the
    		// same constant used above.
    		map.put("authIsAllowedValue", BelvoLixIDCommonConstants.AuthIsAllowed);
    		
    		// These switches are global and read from the static accessor, independent of the
    		// profile user.
    		map.put("passwordlessAuthEnabled", BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());
    		map.put("twoStepAuthEnabled", BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled());
    		map.put("mailotpAuthEnabled", BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled());
    		map.put("totpAuthEnabled", BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled());
    		map.put("fidoAuthEnabled", BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled());
    		
    		// The group names are fixed literals in lower case; for example "2SAFIDOAllowed"
    		// becomes "2safidoallowed".
    		map.put("PASSWORDLESSGROUPNAME", "PasswordlessAllowed".toLowerCase());
    		map.put("TWOSTEPGROUPNAME", "2SASecSignIDAllowed".toLowerCase());
    		map.put("MAILOTPGROUPNAME", "2SAMailOTPAllowed".toLowerCase());
    		map.put("TOTPGROUPNAME", "2SATOTPAllowed".toLowerCase());
    		map.put("FIDOGROUPNAME", "2SAFIDOAllowed".toLowerCase());
    		
    		map.put("twoStepActive", isTwoStepActive);
			map.put("mailOtpActive", isMailOTPActive);
			map.put("totpActive", isTOTPActive);
			map.put("fidoActive", isFIDOActive);
			
			map.put("canActivateNewMethod", isActivateNewMethodShown);
			map.put("canActivateTwoStep", isActivateTwoStepShown);
			map.put("canActivateMailOTP", isActivateMailOTPShown);
			map.put("canActivateTOTP", isActivateTOTPShown);
			map.put("canActivateFIDO", isActivateFIDOShown);
			map.put("firstMethod", showMethodActivationDialogAfterLogin);
			
			map.put("twoStepAuthentication", answerCodeIsTwoStep);
			map.put("totpAuthentication", answerCodeIsTOTP);
			map.put("fidoAuthentication", answerCodeIsFIDO);
			map.put("mailOtpAuthentication", answerCodeIsMailOTP);
			
			map.put("is-pwdallowed-value", BelvoLixIDCommonConstants.PasswordLoginIsAllowed);
			
			map.put("groupsCreated", BelvoLixIDCommonStaticAccessor.getGroupsCreated());  
			map.put("trustDevicesEnabled", BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled());  
    		
    		// Copying the context last means any key already in the incoming context replaces the
    		// value computed here; a context "userName" would override the profile user's name.
    		map.putAll(context);
    		
    		logger.debug("complete context map of user provider: " + BelvoLixIDMappingUtils.toString(map));
    		
    		return map;
		}
        else
        {
        	// When no user was resolved the template receives only the original context, without
        	// any of the keys above.
        	return context;        
        }
    }
    
    /**
     * Returns the stored token matching this user, directory, cookie value and user agent, or null
     * when there is no cookie or the lookup fails.
     */
    private BelvoLixIDTrustDeviceToken getTrustDeviceTokenFromRequest(String userkey, long directoryID, HttpServletRequest request)
    {
    	// getCookies returns null when the request carries no cookies, so that case is handled
    	// before the loop.
    	Cookie[] cookies = request.getCookies();
    	
    	if(cookies == null)
    	{
    		return null;
    	}
    	
    	String tokenvalue = null;
    	for (Cookie cookie : cookies)
		{
			// The cookie name is a fixed prefix plus the application name in lower case, and the
			// first matching cookie wins.
			if (cookie.getName().equals("secsignid_trustdevicetoken_" + BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getApplication().toLowerCase()))
			{
				tokenvalue = cookie.getValue();
				break;
			}
		}
		
    	if(tokenvalue == null)
    	{
    		return null;
    	}
    	
    	String useragent = request.getHeader("User-Agent");
    	// A missing or empty User-Agent header is replaced by "empty", so the token lookup always
    	// receives a non-empty agent string.
    	if(useragent == null || useragent.equals(""))
    	{
    		useragent = "empty";
    	}
 		
    	try
    	{
    		// Each exception listed below is only logged with its stack trace, and control then
    		// falls through to the null return.
    		return BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getTrustDeviceToken(userkey, directoryID, tokenvalue, useragent);
		} 
    	catch (UserNotFoundException e) 
    	{
    		logger.error("UserNotFoundException on getAllTrustDeviceTokens for getTrustDeviceTokenFromRequest in UserInfoProvider"); 
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} 
    	catch (OperationFailedException e) 
    	{
    		logger.error("OperationFailedException on getAllTrustDeviceTokens for getTrustDeviceTokenFromRequest in UserInfoProvider"); 
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} 
    	catch (InvalidAuthenticationException e)
    	{
    		logger.error("InvalidAuthenticationException on getAllTrustDeviceTokens for getTrustDeviceTokenFromRequest in UserInfoProvider"); 
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} 
    	catch (ApplicationPermissionException e) 
    	{
    		logger.error("ApplicationPermissionException on getAllTrustDeviceTokens for getTrustDeviceTokenFromRequest in UserInfoProvider"); 
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} 
    	catch (DirectoryNotFoundException e) 
    	{
    		logger.error("DirectoryNotFoundException on getAllTrustDeviceTokens for getTrustDeviceTokenFromRequest in UserInfoProvider"); 
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} 
    	catch (PermissionException e)
    	{
    		logger.error("PermissionException on getAllTrustDeviceTokens for getTrustDeviceTokenFromRequest in UserInfoProvider");
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		}
    	
    	return null;
    }
}
