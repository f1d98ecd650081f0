package com.belvolix.atlassian.common.servlet;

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
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDORegisterStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet handles all method activation related tasks.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

	// for getting/putting things in the database
	private BelvoLixIDDataAccessor dataAccessor = null;
	
	
	private void handleActivateFIDO(HttpServletRequest request,HttpServletResponse response,HashMap<String,Object> context) throws JSONException, IOException{
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String userKey = dataAccessor.getUserKeyForUsername(user.getName());
		String belvoLixId=null;
		
		try{
			belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
			
			if(belvoLixId==null){
				//there is no BelvoLixID? lets try to autofill it
				belvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
			}
			
			if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)){
				//no valid belvolixID exists
				//lets create a new one with the user's email address
				BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId,user.getEmailAddress());
				
				//store the belvoLixId for the user
				BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, belvoLixId);
				
				//start with fresh activation settings
				dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
			}
						
			String credentialNickname = request.getParameter("credentialNickname");
			
			BelvoLixIDRESTFIDORegisterStartResponse registerResponse = BelvoLixIDServerRESTConnector.startFIDORegister(belvoLixId, credentialNickname,getAccessToken(request));
			
			HashMap<String,Object> parameters = new HashMap<>();
			parameters.put("creationOptions", registerResponse.getCreationOptions());
			
			sendSuccessJSONAnswer(response, parameters);
			
		}catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException | OperationNotPermittedException | NamingException e){
			logger.error(e.getMessage(),e);
			sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
		}
		
	}
	private void handleActivateFIDOFinishRegister(HttpServletRequest request,HttpServletResponse response,HashMap<String,Object> context) throws JSONException, IOException{

		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String userKey = dataAccessor.getUserKeyForUsername(user.getName());

		//first we have to check for a valid secsignid
		try{

			String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);

			if (belvoLixId==null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)){
				//there is no valid BelvoLixID for the user
				sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
				return;
			}

			//values from app
			String credentialId = request.getParameter("credentialId");
			String clientDataJson = request.getParameter("clientDataJson");
			String attestationObject = request.getParameter("attestationObject");
			
			BelvoLixIDServerRESTConnector.finishFIDORegister(belvoLixId, credentialId, clientDataJson, attestationObject,getAccessToken(request));
			BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
			activatedSettings.setFidoActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

			if(BelvoLixIDCommonStaticAccessor.getInformUser()){
				dataAccessor.mailActivateFIDOToUser(userKey,user.getDirectoryId());
			}
			
			dataAccessor.logActivateFIDO(userKey, user.getDirectoryId(), request.getRemoteAddr());
			
			if(BelvoLixIDCommonStaticAccessor.getInformAdmin()){
				if(BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
					dataAccessor.mailActivateFIDOToInformGroup(userKey, user.getDirectoryId());
				}
			}

			//send success to the user
			sendJSONAnswer(true,null,response);

		}catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException e){
			logger.error(e.getMessage(),e);
			sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
		}
	}

	private void handleActivateFIDOFinishRegisterExists(HttpServletRequest request,HttpServletResponse response,HashMap<String,Object> context) throws JSONException, IOException{
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String userKey = dataAccessor.getUserKeyForUsername(user.getName());
		try{
			String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
			
			if (belvoLixId==null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)){
				sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
				return;
			}
		
			BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
			activatedSettings.setFidoActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

			if(BelvoLixIDCommonStaticAccessor.getInformUser()){
				dataAccessor.mailActivateFIDOToUser(userKey,user.getDirectoryId());
			}
			
			dataAccessor.logActivateFIDO(userKey, user.getDirectoryId(), request.getRemoteAddr());
			
			if(BelvoLixIDCommonStaticAccessor.getInformAdmin()){
				if(BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
					dataAccessor.mailActivateFIDOToInformGroup(userKey, user.getDirectoryId());
				}
			}

			//send success to the user
			sendJSONAnswer(true,null,response);

		}catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException e){
			logger.error(e.getMessage(),e);
			sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
		}
	}

	private void handleActivateFIDOFinishAuthenticate(HttpServletRequest request,HttpServletResponse response,HashMap<String,Object> context) throws JSONException, IOException{
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String userKey = dataAccessor.getUserKeyForUsername(user.getName());
		String belvoLixId=null;

		try{
			belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
			if (belvoLixId==null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)){
				sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
				return;
			}
			
			//values from app
			String credentialId = request.getParameter("credentialId");
			String clientDataJson = request.getParameter("clientDataJson");
			String authenticatorData = request.getParameter("authenticatorData");
			String signature = request.getParameter("signature");
			String userHandle = request.getParameter("userHandle");
						
			boolean isAccessTokenActivated = isAccessTokenRequiredForActivation(belvoLixId,getMethodToActivate(request));
			
			if(isAccessTokenActivated==true){
				this.requestAccessTokenForFIDOAuthentication(request, credentialId, clientDataJson, authenticatorData, signature, userHandle);
			}else{

				BelvoLixIDServerRESTConnector.finishFIDOAuthenticate(belvoLixId, credentialId, clientDataJson, authenticatorData, signature, userHandle);
			}

			sendJSONAnswer(true,null,response);

		}catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException e){
			logger.error(e.getMessage(),e);
			sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
		}
	}
	
}
