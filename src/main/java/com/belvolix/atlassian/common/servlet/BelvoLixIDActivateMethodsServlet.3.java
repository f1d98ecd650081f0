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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTTOTPResponse;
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

public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Handles TOTP activation for the logged-in user. If the user has no BelvoLixID yet,
     * one is created automatically according to the configured autofill setting.
     */
    private void handleActivateTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        JSONObject answerObject = new JSONObject();

        // A logged-in user is required. The user's name is resolved to a user key, and that key
        // together with the directory ID addresses all stored data.
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();
        String userKey = dataAccessor.getUserKeyForUsername(username);
        String[] idArray = null;
        String[] qrPair = null;

        try {
            // The stored mapping string can hold several IDs. It is split into an array before
            // use.
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);

        } catch (OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleActivateTOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (ApplicationPermissionException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleActivateTOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (InvalidAuthenticationException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleActivateTOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleActivateTOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleActivateTOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (DirectoryNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleActivateTOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleActivateTOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        }

        // Both a missing mapping and an empty one count as "no BelvoLixID". In that case a new ID
        // is created automatically before the TOTP code is requested.
        if (idArray == null || idArray.length == 0) {
            // no secsignid found, first look in which way we can create one
            String otpID = "";

            try {
                boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();


                // The autofill options are checked in a fixed priority: mail, then username, then
                // username@company, then pattern. Only the first enabled option is used. If none
                // is enabled, otpID stays empty and the QR request below is made with an empty ID.
                if (autofillMail) {
                    // The existence check and the creation are separate server calls. The ID
                    // chosen here is the one that was free at the time of the check.
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
                        // mail not taken
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
                        // The server ID is created before the local mapping is saved. If saving
                        // fails, the ID already exists on the server, and a retry will probe for
                        // an indexed ID.
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
                        // New users get default 2FA activation settings together with their first
                        // BelvoLixID.
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase();
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        // The user key and directory are passed twice because the acting user and
                        // the changed user are the same person in this flow.
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // The admin group is informed only when admin notification is enabled and
                        // the user belongs to an observed group mapping.
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // mail taken, create with indexes
                        int indexToAdd = 1;
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd)){
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                } else if (autofillUser) {
                    // Spaces in the username become underscores and the result is lowercased.
                    // "John Doe" becomes "john_doe".
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_"))) {
                        // username not taken
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_");
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // username taken, create with indexes
                        int indexToAdd = 1;
                        // The numeric suffix follows the normalized username directly. If
                        // "john_doe" is taken, the first candidate is "john_doe1", then
                        // "john_doe2", and so on until one is free.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd)){
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                } else if (autofillUsercompany){
                    // The company part comes from the cleaned, lowercased company name. The
                    // candidate has the form "<username>@<company>".
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName())) {
                        // username@company not taken
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // username@company taken, create with indexes
                        int indexToAdd = 1;
                        // The index goes after the company part, not after the username. For user
                        // "John Doe" with company "acme", the candidates are "john_doe@acme1",
                        // "john_doe@acme2", and so on.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd)){
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                } else if (autoFillPattern){
                    String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
                    String result = autoFillPatterPattern;
                    // Placeholders are replaced in a fixed order, username, display name, mail,
                    // then index. Text inserted by an earlier replacement that happens to contain
                    // a later placeholder would also be replaced.
                    result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
                    // The display name has its spaces removed outright, while the username has its
                    // spaces turned into underscores. "Ann Lee" becomes "annlee" here but
                    // "ann_lee" under %username%.
                    result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
                    result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
                    // %index% is always replaced by an empty string here. The first attempt
                    // therefore carries no index, and any numbering is added only at the end of
                    // the ID by the loop below.
                    result = result.replace("%index%", "");
                    // The whole result is lowercased again, so literal text in the configured
                    // pattern is lowercased too. Every generated ID is therefore fully lowercase.
                    result = result.toLowerCase();


                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(result)) {
                        // pattern id not taken
                        BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = result;
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // pattern id taken, create with indexes
                        int indexToAdd = 1;
                        // The index is appended to the fully expanded pattern result, because the
                        // %index% placeholder was already removed. For a pattern "%username%.x"
                        // and user "ann", the candidates are "ann.x1", "ann.x2", and so on.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd)){
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = result + indexToAdd;
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                }

            } catch (BelvoLixIDRESTException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                return;
            } catch (OperationFailedException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationFailedException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (ApplicationPermissionException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("ApplicationPermissionException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (InvalidAuthenticationException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("InvalidAuthenticationException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            }catch (DirectoryPermissionException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("DirectoryPermissionException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.OperationFailedException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (OperationNotPermittedException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationNotPermittedException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (NamingException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("NamingException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (DirectoryNotFoundException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("DirectoryNotFoundException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.UserNotFoundException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            } catch (UserNotFoundException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("UserNotFoundException on handleActivateTOTP:" + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                return;
            }

            // The ID is put into the answer before the QR request. A failure after this point
            // still leaves the new ID saved on the server and locally.
            answerObject.append("secsignid", otpID);
            // get TOTP QR Code for generated secsignid
            try {
                // A fresh access token is fetched for each QR request.
                BelvoLixIDRESTTOTPResponse totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));

                // An empty QR code or an empty key URI gets exactly one more request. If the
                // second answer is also empty, processing goes on with those empty values.
                if (totpArray.getTotpQRCodeBase64().equals("") || totpArray.getTotpKeyUri().equals("")) {
                    // is empty, next try
                    totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));
                }
                // If either value is still missing, the method returns without writing any JSON
                // body. The client then receives an empty response rather than an error object.
                if (totpArray.getTotpQRCodeBase64() == null || totpArray.getTotpKeyUri() == null) {
                    logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                    return;
                }

                answerObject.append("totpQRUrl", totpArray.getTotpKeyUri());
                answerObject.append("totpQRCode", totpArray.getTotpQRCodeBase64());

                String toExtract = totpArray.getTotpKeyUri();
                // The value 7 is the length of "secret=", so startIndex lands on the first
                // character of the secret itself. For a key URI ending in "?secret=ABC&issuer=X",
                // startIndex points at "A" and the substring up to the next "&" yields "ABC".
                int startIndex = toExtract.indexOf("secret=") + 7;
                // The search for "&" starts at startIndex, so an "&" earlier in the URI cannot cut
                // the secret short. The secret ends at the first parameter that follows it.
                int endIndex = toExtract.indexOf("&", startIndex);
                String secret = toExtract.substring(startIndex, endIndex);
                answerObject.append("totpQRSecret", secret);

                // "success" is set only after all three TOTP fields have been appended. Any
                // earlier exit leaves it out.
                answerObject.append("success", true);
            } catch (BelvoLixIDRESTException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                return;
            }

        } else {
            // user has secsignid set already
            String belvoLixId = idArray[0];
            answerObject.append("secsignid", belvoLixId);

            // get TOTP QR Code for existing secsignid
            try {
                BelvoLixIDRESTTOTPResponse totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));

                // An empty QR code or an empty key URI gets exactly one more request, with a
                // freshly fetched access token. There is no further retry after that.
                if (totpArray.getTotpQRCodeBase64().equals("") || totpArray.getTotpKeyUri().equals("")) {
                    // is empty, next try
                    totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));
                }
                // If either value is missing, the method returns without writing a response body,
                // and only the log shows why.
                if (totpArray.getTotpQRCodeBase64() == null || totpArray.getTotpKeyUri() == null) {
                    logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                    return;
                }

                answerObject.append("totpQRUrl", totpArray.getTotpKeyUri());
                answerObject.append("totpQRCode", totpArray.getTotpQRCodeBase64());

                String toExtract = totpArray.getTotpKeyUri();
                int startIndex = toExtract.indexOf("secret=") + 7;

                // The search for "&" starts at startIndex so that only the delimiter after the
                // secret counts.
                int endIndex = toExtract.indexOf("&", startIndex);

                String secret = toExtract.substring(startIndex, endIndex);

                answerObject.append("totpQRSecret", secret);

                answerObject.append("success", true);
            } catch (BelvoLixIDRESTException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                return;
            }
            
        }
        
        // The JSON body is written only on the full success path. Every error path either sends
        // its own answer or returns with no body.
        httpServletResp.setContentType("application/json");
        httpServletResp.getWriter().write(answerObject.toString());
        return;
    }
}
