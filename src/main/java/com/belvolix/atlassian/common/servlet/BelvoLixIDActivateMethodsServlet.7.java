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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handlers that check one-time codes (TOTP and mail OTP) and activate or verify
 * the chosen authentication method for the logged-in user.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {
    
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);
    private BelvoLixIDDataAccessor dataAccessor;
    
    

    

    /**
     * Handles a request to check a TOTP code and, if the code is valid, turn TOTP on for the
     * current user. Every outcome is reported to the client as a JSON answer through
     * sendJSONAnswer, and an empty or missing code is rejected before the server is contacted.
     */
    private void handleCheckAndActivateTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        // Initialize
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
    	String username=user.getName();
    	String userKey = this.dataAccessor.getUserKeyForUsername(username);
        
        // get otp from post
        String otpCode = httpServletRequest.getParameter("otpCode");
        
        // check stuff
        if(otpCode == null || otpCode.length() == 0) {
            // otp was empty
            this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.otp.wrong"), httpServletResp);
        } else {
            try {
            	
            	// The BelvoLixID string is stored per user key and directory ID, so the same
            	// username in two directories resolves to different entries.
            	String idString=this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            	String idArray[] = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            	// Only the first ID in the mapping is used for verification. An empty array makes
            	// this line throw ArrayIndexOutOfBoundsException, which none of the catch blocks
            	// below handle.
            	String belvoLixId = idArray[0];
                boolean result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixId, otpCode);
                
                // The settings are loaded, changed and saved only after the server has accepted
                // the code. A rejected code never touches the stored activation state.
                if(result) {
                    // otp was fine and is accepted :)
                    BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                    
                    // Set TOTP active
                    activatedSettings.setTotpActive(true);
                    
                    // save to db
                    this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
                  
                    // mailing
                    if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                        // User mail, the audit log and the group mail all run after the settings
                        // are saved. If one of them throws a handled Crowd exception, TOTP stays
                        // active even though the client gets an error answer.
                        this.dataAccessor.mailActivateTOTPToUser(userKey, user.getDirectoryId());
                    }
                    
                    //logging
                        this.dataAccessor.logActivateTOTP(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());
                    
                    // mailing to group
                    if(BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                    	// The group mapping keys are fetched only when admin notification is on.
                    	// This lookup is skipped entirely otherwise.
                    	String userMappingKeys[] = this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId());
                        // The inform group is mailed only when admin notification is on and the
                        // user belongs to an observed group.
                        if(BelvoLixIDCommonStaticAccessor.isUserObserved(userMappingKeys)) {
                            this.dataAccessor.mailActivateTOTPToInformGroup(userKey, user.getDirectoryId());
                        }
                    }
                    
                    // everything done -> success!
                    this.sendJSONAnswer(true, null, httpServletResp);
                } else {
                    // otp wrong
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.otp.wrong"), httpServletResp);
                }
                
            } catch (BelvoLixIDRESTException e) {
                // REST failures are not logged here. The server's localized message is added to
                // the translated prefix and shown directly to the user.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            } catch (OperationFailedException e) {
                // Each Crowd exception shows the same generic text to the user. The exception type
                // and stack trace are written only to the log, so the cause can be told apart
                // there.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationFailedException on handleCheckAndActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (ApplicationPermissionException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("ApplicationPermissionException on handleCheckAndActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (InvalidAuthenticationException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("InvalidAuthenticationException on handleCheckAndActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (DirectoryPermissionException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("DirectoryPermissionException on handleCheckAndActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.OperationFailedException on handleCheckAndActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (UserNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("UserNotFoundException on handleCheckAndActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (DirectoryNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("DirectoryNotFoundException on handleCheckAndActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.UserNotFoundException on handleCheckAndActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			}
        }
    }
    
    /**
     * This is the mail OTP counterpart of handleCheckAndActivateTOTP. It reads the code from the
     * "mailCode" parameter instead of "otpCode", and sets the mail OTP flag instead of the TOTP
     * flag.
     */
    private void handleCheckAndActivateMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        // Initialize
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
    	String username=user.getName();
    	String userKey = this.dataAccessor.getUserKeyForUsername(username);
        
        // get otp from post
        String otpCode = httpServletRequest.getParameter("mailCode");
        
        // check stuff
        if(otpCode == null || otpCode.length() == 0) {
            // otp was empty
            this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.otp.wrong"), httpServletResp);
        } else {
            try {
            	
            	String idString=this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            	String idArray[] = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            	// As in the TOTP handler, only the first mapped BelvoLixID is used. An empty
            	// mapping throws an exception that none of the catch blocks handle.
            	String belvoLixId = idArray[0];
                
                // Unlike the TOTP check, the answer here is an object rather than a boolean. It
                // separates a wrong code from a code the server does not know.
                BelvoLixIDRESTVerifyMailCodeResponse result = BelvoLixIDServerRESTConnector.verifyMailCode(belvoLixId, otpCode);
                
                // A valid code is checked first. getExists matters only when getValid is false,
                // and it chooses between the "wrong" message and the "does not exist" message.
                if(result.getValid()) {
                    // otp was fine and is accepted :)
                    BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                    
                    // Set mail OTP active
                    activatedSettings.setMailOtpActive(true);
                    
                    // save to db
                    this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
                  
                    // mailing
                    if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                        // These notifications come after the save, so a failure at this point
                        // leaves mail OTP active while the client sees an error.
                        this.dataAccessor.mailActivateMailOTPToUser(userKey, user.getDirectoryId());
                    }
                    
                    //logging
                    this.dataAccessor.logActivateMailOTP(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());
                    
                    // mailing to group
                    if(BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                    	// Admin mail is sent only when notification is on and the user is in an
                    	// observed group, the same rule the TOTP handler uses.
                    	String userMappingKeys[] = this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId());
                        if(BelvoLixIDCommonStaticAccessor.isUserObserved(userMappingKeys)) {
                            this.dataAccessor.mailActivateMailOTPToInformGroup(userKey, user.getDirectoryId());
                        }
                    }
                    
                    // everything done -> success!
                    this.sendJSONAnswer(true, null, httpServletResp);
                } else if(result.getExists()){
                    // otp wrong
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.mail.wrong"), httpServletResp);
                } else {
                    // mailCode does not exist
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.mail.notexist"), httpServletResp);
                }
                
            } catch (BelvoLixIDRESTException e) {
                // The REST error text from the server is appended to the message shown to the
                // user, and nothing is logged for this case.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            } catch (OperationFailedException e) {
                // Crowd failures all share one generic message for the user. The method name in
                // each log line tells which handler failed.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationFailedException on handleCheckAndActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (ApplicationPermissionException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("ApplicationPermissionException on handleCheckAndActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (InvalidAuthenticationException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("InvalidAuthenticationException on handleCheckAndActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (DirectoryPermissionException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("DirectoryPermissionException on handleCheckAndActivateMailOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.OperationFailedException on handleCheckAndActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (UserNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("UserNotFoundException on handleCheckAndActivateMailOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (DirectoryNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("DirectoryNotFoundException on handleCheckAndActivateMailOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.UserNotFoundException on handleCheckAndActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			}
        }
    }
    

	/**
     * Verify the TOTP key once at the server without any activation of second factor authentication.
     */
    private void handleCheckTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        // Initialize
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
    	String username=user.getName();
    	String userKey = this.dataAccessor.getUserKeyForUsername(username);
        
        // get otp from post
        String otpCode = httpServletRequest.getParameter("otpCode");
        
        // check stuff
        if(otpCode == null || otpCode.length() == 0) {
            // otp was empty
            this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.otp.wrong"), httpServletResp);
        } else {
            // This try block has no catch for DirectoryPermissionException, unlike the two
            // activation handlers. That exception is not thrown by anything this method calls.
            try {
            	String idString=this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            	String idArray[] = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            	// Only the first mapped BelvoLixID is checked. If the array is empty, the exception
            	// is not caught here.
            	String belvoLixId = idArray[0];
            	
            	// Verify code at the server
                boolean result;
                // getMethodToActivate is read from the request twice, once for this decision and
                // once more for the authorization request.
                if (isAccessTokenRequiredForActivation(belvoLixId, getMethodToActivate(httpServletRequest)))
                {
	            	// Request access token authorization from server and wait for it to verify the TOTP code
            		requestAccessTokenAuthorization(httpServletRequest, belvoLixId, BelvoLixIDRESTAuthenticationMethod.TOTP, getMethodToActivate(httpServletRequest));
            		// Authorization must be requested before the token is requested, because the
            		// token request is the step that verifies the TOTP code.
            		result = requestAccessTokenForTOTPAuthentication(httpServletRequest, otpCode);
                }
                else
                {
                	// Verify the TOTP code without second factor authentication
                	result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixId, otpCode);
                }
                
                // This method only verifies the code. It saves no settings and sends no mail or
                // log entry, so a success here activates nothing by itself.
                if(result) {
                    this.sendJSONAnswer(true, null, httpServletResp);
                } else {
                    // otp wrong
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.otp.wrong"), httpServletResp);
                }
                
            } catch (BelvoLixIDRESTException e) {
                // The server's localized REST error is shown to the user without being logged.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            } catch (OperationFailedException e) {
                // Each Crowd failure gives the user the same generic text. Only the log records
                // which exception occurred.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationFailedException on handleCheckTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (ApplicationPermissionException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("ApplicationPermissionException on handleCheckTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            } catch (InvalidAuthenticationException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("InvalidAuthenticationException on handleCheckTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.OperationFailedException on handleCheckTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (UserNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("UserNotFoundException on handleCheckTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (DirectoryNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("DirectoryNotFoundException on handleCheckTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
				this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.UserNotFoundException on handleCheckTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			}
        }
    }
    
}
