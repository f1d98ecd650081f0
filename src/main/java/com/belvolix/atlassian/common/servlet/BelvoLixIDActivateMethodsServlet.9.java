package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenFIDORequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenInfoResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenTOTPRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for activating a two-step method for the logged-in user. Between requests it keeps its
 * state in the HTTP session under the "activatemethods.*" keys: the method to activate, the access
 * token authorization id and the access token.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet
{
	private static final Logger logger = LoggerFactory
			.getLogger(BelvoLixIDActivateMethodsServlet.class);

	private BelvoLixIDDataAccessor dataAccessor;

	/**
	 * used to create the json-string and send it back, when no other options
	 * are available
	 * 
	 * @param success
	 *            if true, then no error message will be put in
	 * @param errormsg
	 *            the errormessage, null if success is true
	 * @param httpServletResp
	 *            the {@link HttpServletResponse} to write to
	 * @throws IOException
	 */
	private void sendJSONAnswer(boolean success, String errormsg,
			HttpServletResponse httpServletResp) throws IOException
	{
		// Writes a JSON body with a boolean "success" and, on failure, "errormsg". If the JSON
		// cannot be built, a 400 error with the exception message is sent instead.
		JSONObject answerObject = new JSONObject();
		if (success)
		{
			try
			{
				answerObject.put("success", true);
				httpServletResp.setContentType("application/json");
				httpServletResp.getWriter().write(answerObject.toString());
			} catch (JSONException e)
			{
				logger.error("Exception on success msg '" + errormsg
						+ "' with reason: " + e.getMessage(), e);
				// The logged errormsg is null here, because success answers carry no message.
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST,
						e.getMessage());
			}
		} else
		{
			try
			{
				answerObject.put("success", false);
				answerObject.put("errormsg", errormsg);
				httpServletResp.setContentType("application/json");
				httpServletResp.getWriter().write(answerObject.toString());
			} catch (JSONException e)
			{
				logger.error(
						"Exception on error msg '" + errormsg + "' with reason: " + e.getMessage(),
						e);
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST,
						e.getMessage());
			}
		}
	}

	/**
	 * sends back a JSON object in case of success
	 * 
	 * @param httpServletResp
	 *            the {@link HttpServletResponse} to write to
	 * @param parameters
	 *            a map with all the information what we want to encode to a
	 *            JSON Object and send back
	 * @throws IOException
	 */
	private void sendSuccessJSONAnswer(HttpServletResponse httpServletResp,
			Map<String, Object> parameters) throws IOException
	{
		JSONObject answerObject;
		try
		{
			// "success" is put after the map entries, so it overwrites any "success" key the
			// caller put in the map.
			answerObject = createJSONObjectFromMap(parameters);
			answerObject.put("success", true);

			// The content type is set before the body is written, because a servlet ignores
			// setContentType once the response is committed.
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * the activation was successful, so two-step authentication is marked as
	 * active for the user that is logged in and the result is sent back
	 * 
	 * @param httpServletRequest
	 * @param httpServletResp
	 * @param context
	 * @throws JSONException 
	 * @throws IOException 
	 */
	private void handleActivateSuccessfullBelvoLixID(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		// The user, user key and directory id all come from the current login. Every setting, mail
		// and log entry below uses this same key and directory pair.
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);

		try
		{
			BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor
					.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
			// The flag is read, changed and saved as a whole settings object, so the other fields
			// in the settings keep their stored values.
			activatedSettings.setTwoStepActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

			/*
			 * inform user
			 */
			if (BelvoLixIDCommonStaticAccessor.getInformUser())
			{
				// Mailing and logging run after the save. If one of them throws, the activation is
				// already stored, but the client still receives the error answer.
				dataAccessor.mailActivateBelvoLixIDToUser(userKey, user.getDirectoryId());
			}

			/*
			 * log the activation
			 */
			dataAccessor.logActivateBelvoLixID(userKey, user.getDirectoryId(),
					httpServletRequest.getRemoteAddr());

			/*
			 * inform admin
			 */
			if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
					&& BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor
							.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
			{
				dataAccessor.mailActivateBelvoLixIDToInformGroup(userKey, user.getDirectoryId());
			}
			
			// Success writes {"success":true} with no errormsg field.
			sendJSONAnswer(true, null, httpServletResp); //no error msg also in success = true
			return;
			
		}catch (OperationFailedException e){
			// Every failure branch sends the same generic localized message to the client. The
			// exception type and details go only to the log.
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleActivateSuccessfullBelvoLixID:"+e.getMessage()); 
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		
		} catch (ApplicationPermissionException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("ApplicationPermissionException on handleActivateSuccessfullBelvoLixID:"+e.getMessage()); 
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		
		} catch (InvalidAuthenticationException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("InvalidAuthenticationException on handleActivateSuccessfullBelvoLixID:"+e.getMessage()); 
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		
		} catch (DirectoryPermissionException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryPermissionException on handleActivateSuccessfullBelvoLixID:"+e.getMessage()); 
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		
		} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.OperationFailedException on handleActivateSuccessfullBelvoLixID:"+e.getMessage()); 
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		
		} catch (DirectoryNotFoundException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryNotFoundException on handleActivateSuccessfullBelvoLixID:"+e.getMessage()); 
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.UserNotFoundException on handleActivateSuccessfullBelvoLixID:"+e.getMessage()); 
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		
		} catch (BelvoLixIDRESTException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error(e.getMessage(), e); 
			return;
		} catch (UserNotFoundException e)
		{
			sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error(e.getMessage(), e); 
			return;
		}
	}
		
	/**
	 * should BelvoLix ID access tokens be used?
	 * 
	 * @param belvoLixID
	 *            the user's belvoLixID
	 * @param methodToActivate
	 *            the selected method to activate
	 * @return true if and only if access tokens should be used
	 * @throws BelvoLixIDRESTException
	 */
	private boolean isAccessTokenRequiredForActivation(String belvoLixID,
			BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException
	{
		// MAIL_OTP and UNKNOWN never need an access token and make no server call. Every other
		// method asks the server about this belvoLixID.
		if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.MAIL_OTP
				|| methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN)
		{
			return false;
		} else
		{
			BelvoLixIDRESTAccessTokenInfoResponse accessTokenInfoResponse = BelvoLixIDServerRESTConnector
					.getAccessTokenInfo(belvoLixID);

			/*
			 * as only if access is allowed, we do not need any access tokens
			 */
			return !accessTokenInfoResponse.isAccessAllowedWithoutToken();
		}
	}

	/**
	 * Reads the user's stored method key through the data accessor, not from the session like
	 * getMethodToActivate.
	 */
	private BelvoLixIDRESTAuthenticationMethod getAuthenticationMethodFromMethodToActivate(String userKey, long directoryId)
			throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException
	{
		String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, directoryId);

		return convertKeyToAuthenticationMethod(selectedInactiveMethod);
	}

	/**
	 * Maps a stored method key to the REST enum. Keys are matched exactly and are case-sensitive,
	 * so "TOTP" maps to UNKNOWN. A null or unrecognized key also gives UNKNOWN rather than an
	 * exception.
	 */
	private BelvoLixIDRESTAuthenticationMethod convertKeyToAuthenticationMethod(String key)
	{
		if (key == null)
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
		else
		{
			switch (key)
			{
				case "id":
					return BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID;
				case "totp":
					return BelvoLixIDRESTAuthenticationMethod.TOTP;
				case "fido":
					return BelvoLixIDRESTAuthenticationMethod.FIDO;
				case "mail-otp":
					return BelvoLixIDRESTAuthenticationMethod.MAIL_OTP;
				default:
					return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
			}
		}
	}

	/**
	 * requests and stores an access token authorization from the BelvoLix ID
	 * server
	 * 
	 * @param request
	 *            the request containing the session
	 * @param belvoLixID
	 *            the user's belvoLixID
	 * @param authenticationMethod
	 *            the authentication method that is required for a valid access
	 *            token authentication
	 * @param methodToActivate
	 *            the method which is activated
	 * @return the access token authorization response
	 * @throws BelvoLixIDRESTException
	 */
	private BelvoLixIDRESTAccessTokenAuthorizationResponse requestAccessTokenAuthorization(
			HttpServletRequest request, String belvoLixID,
			BelvoLixIDRESTAuthenticationMethod authenticationMethod,
			BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException
	{
		Capability capability;

		// The capability requested from the server depends on the method being activated. It is a
		// different value from authenticationMethod, which is the method the user must prove to
		// get the token.
		if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.TOTP)
		{
			capability = Capability.TOTP_SECRET;
		} else if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID)
		{
			capability = Capability.SEC_SIGN_ID_DEVICE;
		} else if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.FIDO)
		{
			capability = Capability.FIDO_DEVICE;
		} else
		{
			// MAIL_OTP, UNKNOWN and any other method fall back to the SEC_SIGN_ID_DEVICE
			// capability, so the authorization request is still sent.
			logger.debug("No Capability was found for " + methodToActivate + ". Using "
					+ Capability.SEC_SIGN_ID_DEVICE);
			capability = Capability.SEC_SIGN_ID_DEVICE;
		}

		BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = BelvoLixIDServerRESTConnector
				.requestAccessTokenAuthorization(belvoLixID, authenticationMethod,
						capability);

		// The token id is stored under the session key that getAccessTokenAuthorizationId reads.
		// The requestAccessTokenFor* methods can only proceed after this call has run in the same
		// session. A new call overwrites the id from any earlier authorization.
		BelvoLixIDHttpSessionUtil
				.setAttribute(
						request.getSession(),
						"activatemethods.accesstokenauthorizationid",
						accessTokenAuthorizationResponse.getTokenId());

		return accessTokenAuthorizationResponse;
	}

	private String getAccessTokenAuthorizationId(HttpServletRequest request)
	{
		return (String) BelvoLixIDHttpSessionUtil
				.getAttribute(
						request.getSession(),
						"activatemethods.accesstokenauthorizationid");
	}

	/**
	 * Does nothing if no authorization id is in the session. If the server call fails, the error
	 * is only logged and "activatemethods.accesstoken" is left as it was, so getAccessToken may
	 * return null or a token stored earlier.
	 */
	private void requestAccessTokenForTwoStepAuthentication(HttpServletRequest request)
	{
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return;

		BelvoLixIDRESTAccessTokenRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenRequest(
				tokenId);

		try
		{
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);

			BelvoLixIDHttpSessionUtil
					.setAttribute(
							request.getSession(),
							"activatemethods.accesstoken",
							accessTokenResponse.getToken());
		} catch (BelvoLixIDRESTException e)
		{
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns false if no authorization was requested in this session or the server rejects the
	 * TOTP. Returns true only after the new token has been stored in the session.
	 */
	private boolean requestAccessTokenForTOTPAuthentication(HttpServletRequest request, String totp)
	{
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return false;

		BelvoLixIDRESTAccessTokenTOTPRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenTOTPRequest(
				tokenId, totp);

		try
		{
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);

			BelvoLixIDHttpSessionUtil
					.setAttribute(
							request.getSession(),
							"activatemethods.accesstoken",
							accessTokenResponse.getToken());

			return true;
		} catch (BelvoLixIDRESTException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Same contract as the TOTP variant. The five FIDO values are passed to the server unchanged,
	 * and a missing authorization id returns false without any server call.
	 */
	private boolean requestAccessTokenForFIDOAuthentication(HttpServletRequest request,
			String base64Credential, String base64ClientData, String base64AuthenticatorData,
			String base64Signature, String userHandle)
	{
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return false;
		BelvoLixIDRESTAccessTokenFIDORequest accessTokenRequest = new BelvoLixIDRESTAccessTokenFIDORequest(
				tokenId, base64Credential, base64ClientData, base64AuthenticatorData,
				base64Signature, userHandle);

		try
		{
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);

			BelvoLixIDHttpSessionUtil
					.setAttribute(
							request.getSession(),
							"activatemethods.accesstoken",
							accessTokenResponse.getToken());

			return true;
		} catch (BelvoLixIDRESTException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	private String getAccessToken(HttpServletRequest request)
	{
		return (String) BelvoLixIDHttpSessionUtil
				.getAttribute(request.getSession(),
						"activatemethods.accesstoken");
	}

	private BelvoLixIDRESTAuthenticationMethod getMethodToActivate(HttpServletRequest request)
	{
		BelvoLixIDRESTAuthenticationMethod methodToActivate = (BelvoLixIDRESTAuthenticationMethod) BelvoLixIDHttpSessionUtil
				.getAttribute(request.getSession(),
						"activatemethods.methodtoactivate");

		// A missing session value becomes UNKNOWN, so callers get a non-null method;
		// isAccessTokenRequiredForActivation then returns false for it.
		if (methodToActivate == null)
		{
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
		} else
		{
			return methodToActivate;
		}
	}

	/**
	 * method to convert an {@link Map} to a {@link JSONObject}
	 * key must be a {@link String}, while value can be of every {@link Object}
	 * 
	 * @param map
	 * @return {@link JSONObject} 
	 * @throws JSONException
	 * @see Map, JSONObject
	 */
	private JSONObject createJSONObjectFromMap(Map<String, Object> map)
			throws JSONException
	{
		// Entries are copied in map iteration order. A repeated key cannot occur because the keys
		// come from a Map.
		JSONObject createdObject = new JSONObject();

		for (Map.Entry<String, Object> entry : map.entrySet())
		{
			createdObject.put(entry.getKey(), entry.getValue());
		}

		return createdObject;
	}
}
