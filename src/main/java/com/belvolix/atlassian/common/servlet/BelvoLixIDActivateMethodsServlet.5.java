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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTRestorationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.URLEncoder;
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
 * Servlet Class to handle activation of BelvoLixID for a user
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet{

    private static final Logger logger =
    LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Handles activation for the user currently logged in. It writes exactly one JSON answer on
     * every path, either directly, through sendJSONAnswer, or through startAuth. With no stored
     * BelvoLixID it picks and creates a new one. With stored IDs it works on the first one only.
     */
    private void handleActivateBelvoLixID(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp,HashMap<String, Object> context) throws JSONException, IOException {
        org.json.JSONObject answerObject = new org.json.JSONObject();

        User user;
        String[] idArray = null;
        String username;
        String userKey;
        // The user key and directory ID derived here identify the user for every later read and
        // write. All lookups and saves in this method rely on this pair.
        user = dataAccessor.getUserCurrentlyLoggedIn();
        username = user.getName();
        userKey = dataAccessor.getUserKeyForUsername(username);

        // check for the case that the user has already created a BelvoLixID
        try
        {
            // The stored value is a single string that may hold several BelvoLixIDs. The mapping
            // utility splits it into an array.
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
        }catch(OperationFailedException e1)
        {
            sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleActivateBelvoLixID:" + e1.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
            return;
        }catch(ApplicationPermissionException e1)
        {
            sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleActivateBelvoLixID:" + e1.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
            return;
        }catch(InvalidAuthenticationException e1)
        {
            sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:" + e1.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
            return;
        }catch(com.atlassian.crowd.exception.runtime.OperationFailedException e1)
        {
            sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:" + e1.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
            return;
        }
        catch(UserNotFoundException e1)
        {
            sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleActivateBelvoLixID:" + e1.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
            return;
        }
        catch(DirectoryNotFoundException e1)
        {
            sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:" + e1.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
            return;
        }
        catch(com.atlassian.crowd.exception.runtime.UserNotFoundException e1)
        {
            sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:" + e1.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
            return;
        }
        // Both null and an empty array mean no BelvoLixID is stored. Only then is a new ID
        // proposed, created and saved.
        if(idArray == null || idArray.length == 0)
        {
            // no BelvoLixIDs saved
            String qrUrl = "";
            String qrCode;
            String qrID = "";
            String mail;
            // The setting is read once here. It decides below whether the new or the old server
            // interface creates the ID.
            boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();
            /*
            * try to use the mail, name or username pattern as BelvoLixID if possible
            * create the QR Code for this BelvoLixID
            * use this BelvoLixID for the user
            * */

            boolean autofillMail;
            boolean autofillUser;
            boolean autofillUsercompany;
            boolean autoFillPattern;

            // The autofill options are checked in a fixed order: mail, then username, then
            // username@company, then pattern. The first enabled option wins. If none is enabled,
            // qrID stays the empty string set above, and that empty value is what gets created and
            // saved.
            try
            {

                autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();

                if(autofillMail)
                {
                    // check if BelvoLixID already exists
                    if( ! BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase()))
                    {
                        // BelvoLixID of this account not used
                        qrID = user.getEmailAddress().toLowerCase();
                    }else
                    {
                        // BelvoLixID of this account already in use
                        int indexToAdd = 1;
                        // The number is appended directly after the address with no separator, so
                        // the suffix ends up after the domain part.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd))
                            indexToAdd++;
                        qrID = user.getEmailAddress().toLowerCase() + indexToAdd;
                    }
                }else if(autofillUser)
                {
                    // check if BelvoLixID already exists
                    if( ! BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")))
                    {
                        // BelvoLixID of this account not used
                        qrID = user.getName().toLowerCase().replace(" ", "_");
                    }else
                    {
                        // BelvoLixID of this account already in use
                        int indexToAdd = 1;
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd))
                            indexToAdd++;
                        qrID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
                    }
                }else if(autofillUsercompany)
                {
                    // check if BelvoLixID already exists
                    if( ! BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName()))
                    {
                        // BelvoLixID of this account not used
                        qrID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
                    }else
                    {
                        // BelvoLixID of this account already in use
                        int indexToAdd = 1;
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd))
                            indexToAdd++;
                        qrID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
                    }
                }else if(autoFillPattern)
                {
                    // check if BelvoLixID already exists
                    String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
                    // The pattern is filled in before the server check, so probing works on the
                    // expanded value.
                    String result = autoFillPatterPattern;
                    // Here spaces become underscores.
                    result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
                    // Here spaces are removed entirely, so "Jane Doe" becomes "janedoe". This
                    // differs from %username%.
                    result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
                    result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
                    // %index% is dropped from the pattern. Any counter needed on a clash is always
                    // appended at the end, never where %index% stood.
                    result = result.replace("%index%", "");

                    // Lowercasing the whole result also covers literal text written into the
                    // pattern itself.
                    result = result.toLowerCase();

                    if( ! BelvoLixIDServerRESTConnector.checkBelvoLixID(result))
                    {
                        // BelvoLixID of this account not used
                        qrID = result;
                    }else
                    {
                        // BelvoLixID of this account already in use
                        int indexToAdd = 1;
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd))
                            indexToAdd++;
                        qrID = result + indexToAdd;
                    }
                }
            }catch(BelvoLixIDRESTException e1)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e1.getLocalizedMessage(), httpServletResp);
                return;
            }

            if(useRestore)
            {
                // use new rest interface
                try
                {
                    // The ID is created on the server before anything is saved locally. If a later
                    // save fails, the ID already exists on the server without being stored for the
                    // user.
                    BelvoLixIDRESTCreateBelvoLixIDResponse newQrPair = BelvoLixIDServerRESTConnector.createBelvoLixID(qrID,user.getEmailAddress());
                    qrCode = newQrPair.getQrCodeBase64();
                    qrUrl = newQrPair.getRestoreUrl();
                    mail = user.getEmailAddress();

                    // save new BelvoLixID for user
                    dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), qrID);
                    // save empty 2FA activated settings for user
                    dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());

                    // log change to audit log
                    dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), qrID, httpServletRequest.getRemoteAddr());

                    // inform the user by mail if configured
                    if(BelvoLixIDCommonStaticAccessor.getInformUser())
                    {
                        // The same key and directory are passed twice, once for each pair of
                        // parameters.
                        dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), qrID);
                    }
                    // inform the admin group by mail if configured and the user is observed
                    if(BelvoLixIDCommonStaticAccessor.getInformAdmin())
                    {
                        // The admin group is mailed only when both the setting is on and the
                        // user's group mappings are observed.
                        if( BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                        {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), qrID);
                        }
                    }
                    // JSONObject.append stores each value inside an array, so the client receives
                    // values such as ["..."] rather than plain strings.
                    answerObject.append("qrMail",mail);
                    answerObject.append("qrID",qrID);
                    answerObject.append("savedQRCode",qrCode);
                    answerObject.append("savedUrl",qrUrl);
                    answerObject.append("qrExists",true);
                    answerObject.append("success",true);

                    httpServletResp.setContentType("application/json");
                    httpServletResp.getWriter().write(answerObject.toString());
                }catch(BelvoLixIDRESTException e)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                    return;
                }catch(OperationFailedException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("OperationFailedException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }catch(ApplicationPermissionException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("ApplicationPermissionException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }catch(InvalidAuthenticationException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }catch(DirectoryPermissionException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("DirectoryPermissionException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }catch(com.atlassian.crowd.exception.runtime.OperationFailedException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }catch(OperationNotPermittedException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("OperationNotPermittedException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }catch(NamingException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("NamingException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }
                catch(DirectoryNotFoundException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }
                catch(com.atlassian.crowd.exception.runtime.UserNotFoundException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }
                catch(UserNotFoundException e2)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("UserNotFoundException on handleActivateBelvoLixID:" + e2.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                    return;
                }
            }else
            {
                // use old rest interface
                try
                {
                    // The old interface returns a create URL instead of a restore URL and takes no
                    // mail address.
                    BelvoLixIDRESTCreateQRCodeResponse newQrPair = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(qrID);
                    qrCode = newQrPair.getQrCodeBase64();
                    qrUrl = newQrPair.getCreateUrl();

                    // save new BelvoLixID for user
                    dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), qrID);
                    // save empty 2FA activated settings for user
                    dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId() , new BelvoLixID2FAActivatedSettings());

                    dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), qrID, httpServletRequest.getRemoteAddr());
                    // inform the user by mail if configured
                    if(BelvoLixIDCommonStaticAccessor.getInformUser())
                    {
                        dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), qrID);
                    }
                    // inform the admin group by mail if configured and the user is observed
                    if(BelvoLixIDCommonStaticAccessor.getInformAdmin())
                    {
                        if(BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                        {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), qrID);
                        }
                    }

                    // This branch sends "create" instead of "qrMail" to tell the client which
                    // interface was used.
                    answerObject.append("create",true);
                    answerObject.append("qrID",qrID);
                    answerObject.append("savedQRCode",qrCode);
                    answerObject.append("savedUrl",qrUrl);
                    answerObject.append("qrExists",true);
                    answerObject.append("success",true);

                    httpServletResp.setContentType("application/json");
                    httpServletResp.getWriter().write(answerObject.toString());
                }catch(BelvoLixIDRESTException e)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                    return;
                }catch(OperationFailedException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("OperationFailedException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }catch(ApplicationPermissionException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("ApplicationPermissionException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }catch(InvalidAuthenticationException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }catch(DirectoryPermissionException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("DirectoryPermissionException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }catch(com.atlassian.crowd.exception.runtime.OperationFailedException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }catch(OperationNotPermittedException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("OperationNotPermittedException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }catch(NamingException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("NamingException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }
                catch(DirectoryNotFoundException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }
                catch(com.atlassian.crowd.exception.runtime.UserNotFoundException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }
                catch(UserNotFoundException e1)
                {
                    sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("UserNotFoundException on handleActivateBelvoLixID:" + e1.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
                    return;
                }
            }
        }else
        {
            // check if BelvoLixIDs do exist - only use the first one of multiple
            BelvoLixIDRESTDevicesResponse devices;
            // Only the first stored ID is used. Any further IDs are ignored by this method.
            String belvoLixId = idArray[0];
            try
            {
                // The ID is stored locally but may or may not be registered on the server. The two
                // cases are handled differently below.
                if(BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId))
                {
                    String qrUrl = "";
                    String qrCode;
                    String qrID;
                    String qrMail = null;

                    // check if BelvoLixID has been activated already
                    devices = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixId);
                    // Any registered device counts as restored.
                    boolean restored = !(devices.getDeviceCount() == 0);


                    if(restored)
                    {
                        // ID already in use
                        // TODO handle IDs with multiple registered devices
                        startAuth(httpServletRequest, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);
                        return;
                    }else
                    {
                        // ID not in use - no devices registered
                        BelvoLixIDRESTRestorationResponse restoreResponse = BelvoLixIDServerRESTConnector.getRestoreQRCode(belvoLixId, getAccessToken(httpServletRequest));
                        qrCode = restoreResponse.getQrCodeBase64();
                        qrID = belvoLixId;
                        qrUrl = restoreResponse.getRestoreUrl();
                        // The mail address comes from the first user found for the key, not from
                        // the logged-in user object.
                        qrMail = dataAccessor.getUserForKeyFirst(userKey).getEmailAddress();

                        answerObject.append("qrMail",qrMail);
                        answerObject.append("qrID",qrID);
                        answerObject.append("savedQRCode",qrCode);
                        answerObject.append("savedUrl",qrUrl);
                        answerObject.append("qrExists",true);
                        answerObject.append("success",true);

                        httpServletResp.setContentType("application/json");
                        httpServletResp.getWriter().write(answerObject.toString());
                        return;
                    }
                }else
                {
                    // this id is not registered at the server

                    // create QR Code and save this as users secsignid
                    String qrID = belvoLixId;
                    String qrCode;
                    String qrUrl;

                    boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();
                    if(useRestore)
                    {
                        // use new rest interface
                        BelvoLixIDRESTCreateBelvoLixIDResponse newQrPair = BelvoLixIDServerRESTConnector.createBelvoLixID(qrID, user.getEmailAddress());
                        qrCode = newQrPair.getQrCodeBase64();
                        qrUrl = newQrPair.getRestoreUrl();
                        // These values go into the context map, not into the JSON answer.
                        context.put("qrMail", user.getEmailAddress());
                    }else
                    {
                        // use old rest interface
                        BelvoLixIDRESTCreateQRCodeResponse newQrPair = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(qrID);
                        qrCode = newQrPair.getQrCodeBase64();
                        qrUrl = newQrPair.getCreateUrl();
                        context.put("create", true);
                    }

                    // Saving goes through the utility rather than calling dataAccessor directly as
                    // the branches above do.
                    BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(httpServletRequest, dataAccessor, user, qrID);

                    // put stores plain values, unlike append elsewhere in this method. Only
                    // "success" is still sent as an array here.
                    answerObject.put("qrID",qrID);
                    answerObject.put("savedQRCode",qrCode);
                    // Only this branch URL-encodes the URL with UTF-8. The other branches send it
                    // unchanged.
                    answerObject.put("savedUrl",URLEncoder.encode(qrUrl, "UTF-8"));
                    answerObject.put("qrExists",true);
                    answerObject.append("success",true);

                    httpServletResp.setContentType("application/json");
                    httpServletResp.getWriter().write(answerObject.toString());
                    return;
                }
            }catch(BelvoLixIDRESTException e)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                return;
            }catch(OperationFailedException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationFailedException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                return;
            }catch(com.atlassian.crowd.exception.runtime.OperationFailedException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                return;
            }catch(com.atlassian.crowd.exception.runtime.UserNotFoundException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
                return;
            }catch(InvalidAuthenticationException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
            }catch(DirectoryPermissionException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("DirectoryPermissionException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
            }catch(ApplicationPermissionException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("ApplicationPermissionException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
            }catch(OperationNotPermittedException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("OperationNotPermittedException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
            }catch(DirectoryNotFoundException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
            }catch(NamingException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("NamingException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
            }catch(UserNotFoundException e2)
            {
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                logger.error("UserNotFoundException on handleActivateBelvoLixID:" + e2.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e2));
            }
        }
    }
}
