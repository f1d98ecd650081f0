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
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that turns on second-factor methods for the logged-in user. Replies go out as JSON, and
 * every failure path sends a localized error answer instead of throwing.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);
    private BelvoLixIDDataAccessor dataAccessor;

    /*
     * Activates mail-based one-time passwords for the current user: uses the assigned BelvoLix ID
     * or creates, stores and announces a new one, then starts the mail authentication.
     */
    private void handleActivateMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException{
        JSONObject answerObject = new JSONObject();

        String[] idArray = null;
        // The current user is dereferenced right away, so this handler must only run for an
        // authenticated request.
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();
        String userKey = dataAccessor.getUserKeyForUsername(username);

        // Reading the stored mapping can fail with several Crowd exceptions. Each one sends the
        // same generic Crowd error and returns before anything is created.
        try {
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
        } catch (OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleActivateMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (ApplicationPermissionException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleActivateMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (InvalidAuthenticationException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleActivateMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleActivateMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (DirectoryNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleActivateMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        }

        // Only a null or empty mapping leads to creating a new ID. Any stored ID, even one of
        // several, skips creation entirely, so this branch runs at most once per user as long as
        // the save below succeeds.
        if (idArray == null || idArray.length == 0){ // user is not assigned to any BelvoLix ID
            String otpID = ""; // this will hold the new BelvoLix ID

            // create the ID depending on the autofill values
            try {
                boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
                // Only one autofill mode applies, in this order of precedence: mail, username,
                // username plus company, pattern. If an earlier flag is set, the later ones are
                // ignored.
                if (autofillMail) {
                    // The ID is the lowercased mail address, but the original mail address is
                    // passed as the contact address for the new ID.
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
                        // The ID is created on the server first, then stored locally. If a later
                        // step throws, the server ID already exists, and a retry will then find it
                        // taken and create an indexed one.
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
                        // now we have a BelvoLixID, save it
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
                        // This uses the user key resolved at the start of the method, while the
                        // save above resolves the key again from the username. Both are expected
                        // to name the same user.
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase();
                        // The audit entry is written only after the ID and settings are stored, so
                        // it records a completed assignment.
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        // The user is mailed only when the global inform-user flag is set. The
                        // same user key and directory are passed as both the changed user and the
                        // acting user, because the change is automatic.
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // ID already exists. create an indexed one
                        int indexToAdd = 1;
                        while (BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd)) {
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                } else if (autofillUser) {
                    // Username-based ID: lower case, with spaces replaced by underscores, so "John
                    // Doe" becomes "john_doe".
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_"))) {
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
                        // now we have a BelvoLixID, save it
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_");
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // ID already exists. create an indexed one
                        int indexToAdd = 1;
                        while (BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd)) {
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                } else if (autofillUsercompany) {
                    // The ID is the normalized username plus "@" plus the lowercased company name.
                    // The company name is fetched again for every use, so all uses stay in step
                    // only if it does not change in between.
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName())) {
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
                        // now we have a BelvoLixID, save it
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // ID already exists. create an indexed one
                        int indexToAdd = 1;
                        // The index follows the company part, so a collision on "john_doe@corp"
                        // leads to "john_doe@corp1", not "john_doe1@corp".
                        while (BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd)) {
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                } else if (autoFillPattern){
                    // handle pattern autofill
                    String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
                    // replace variables
                    String result = autoFillPatterPattern;
                    // The username and the display name are normalized differently. Spaces in the
                    // username become underscores, while spaces in the display name are dropped.
                    // For example, "John Doe" gives "john_doe" for %username% and "johndoe" for
                    // %displayname%.
                    result = result.replace("%username%",user.getName().toLowerCase().replace(" ", "_"));
                    result = result.replace("%displayname%",user.getDisplayName().replace(" ","").toLowerCase());
                    result = result.replace("%mail%",user.getEmailAddress().toLowerCase());
                    // The %index% placeholder is removed rather than filled. A collision index is
                    // always appended at the very end of the ID. For example,
                    // "%username%%index%@corp" for "John Doe" gives "john_doe@corp", and if that
                    // is taken, "john_doe@corp1".
                    result = result.replace("%index%","");
                    // This lowercases the literal text of the pattern as well, not just the
                    // substituted values, so IDs checked and created here are always lower case.
                    result = result.toLowerCase();

                    // build ID
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(result)) {
                        BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
                        // now we have a BelvoLixID, save it
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = result;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // ID already exists. create an indexed one
                        int indexToAdd = 1;
                        while (BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd)) {
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = result + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // send email if admin should be informed. this only happens if the user is a member of an observed group
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                }
            } catch (BelvoLixIDRESTException e) {
                // REST failures are not logged here. The server's localized message is appended to
                // the user-facing text instead.
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                return;
            } catch (OperationFailedException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationFailedException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (ApplicationPermissionException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("ApplicationPermissionException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (InvalidAuthenticationException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("InvalidAuthenticationException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (DirectoryPermissionException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("DirectoryPermissionException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.OperationFailedException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (OperationNotPermittedException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationNotPermittedException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (NamingException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("NamingException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (DirectoryNotFoundException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("DirectoryNotFoundException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (UserNotFoundException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            }

            // now we have a BelvoLix ID either to give to the user or created
            // try to send the first mail now. send it to the users default mail address
            try {
                // The first OTP mail goes to the user's directory mail address, not to the ID.
                BelvoLixIDServerRESTConnector.startMailAuth(otpID, user.getEmailAddress());
                // org.json append() wraps values in arrays, so the client receives
                // {"secsignid":["id"],"success":[true]} rather than plain values.
                answerObject.append("secsignid", otpID);
                answerObject.append("success", true);
                // The content type is set before getWriter() is obtained, so the response carries
                // the JSON type.
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            } catch (BelvoLixIDRESTException e) {
                // If starting the mail fails, the newly created ID is already stored. The next
                // request will therefore take the preassigned branch and try the mail again
                // without creating another ID.
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            }
        }else {
            // we already have a preassigned belvolix id, use it and don't create new ones
            String belvoLixID = idArray[0];
            try {
                // Mail authentication for an existing ID. No ID is created, saved or audited on
                // this path.
                BelvoLixIDServerRESTConnector.startMailAuth(belvoLixID, user.getEmailAddress());
                answerObject.append("secsignid", belvoLixID);
                answerObject.append("success", true);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            } catch (BelvoLixIDRESTException e) {
                // A failed mail start is reported to the client with the server's localized
                // message. Nothing else is changed.
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            }
        }
    }
}
