package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.templaterenderer.RenderingException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCheckAuthSessionStateResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateAuthSessionResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet holding the handlers that verify a mail one-time code, poll the state of an
 * authentication session, activate BelvoLixID after a successful check, and start a new
 * authentication session.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    /**
     * All handlers read the user, settings and base URL through this accessor.
     */
    private BelvoLixIDDataAccessor dataAccessor;

    /*
     * checks if the given OTP is a valid mail code for the currently logged in user.
     * return a JSONObject containing success:true/false and erromsg: String.
     */
    private void handleCheckMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {

        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();

        String userKey = dataAccessor.getUserKeyForUsername(username);

        String otpCode = httpServletRequest.getParameter("mailCode");
        // A missing or empty code is rejected before any lookup or server call.
        if (otpCode == null || otpCode.length() == 0) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.otp.wrong"), httpServletResp);
            return;
        }

        try {

            //get BelvoLixID for user
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            // The stored value can map several BelvoLixIDs to one user. Only the first one is used
            // to verify the mail code.
            String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            String belvoLixId = idArray[0];

            // The server's answer sets the reply: a valid code succeeds, an existing but different
            // code is reported as wrong, and anything else is reported as a code that does not
            // exist.
            BelvoLixIDRESTVerifyMailCodeResponse result = BelvoLixIDServerRESTConnector.verifyMailCode(belvoLixId, otpCode);
            if (result.getValid()) {

                //code is valid! return success:true
                sendJSONAnswer(true, null, httpServletResp);
                return;
            } else if (result.getExists()) {

                //mailCode exists, but isn't the right one!
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.mail.wrong"), httpServletResp);
                return;
            } else {

                //mailCode doesn't exist!
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.mail.notexist"), httpServletResp);
                return;
            }
        } catch (BelvoLixIDRESTException e) {
            // The localized prefix is joined directly to the exception text, with no separator.
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            return;
        } catch (OperationFailedException e) {
            // Each Crowd exception sends the same generic message to the client. Only the log
            // names the exception type and keeps the stack trace.
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleCheckMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (ApplicationPermissionException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleCheckMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (InvalidAuthenticationException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleCheckMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleCheckMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleCheckMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (DirectoryNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleCheckMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleCheckMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        }
    }

    /**
     * checks the state of the authServiceSession
     *
     * answers with the session state and, where the state is an error, an errormsg
     */
    private void handleCheckAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException, JSONException {
        // The zero is only a starting value, since the server's answer overwrites it before it is
        // read.
        int sessionStateInt = 0;

        //check if right AuthSession!
        String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(httpServletReq.getSession(), "activatemethods.authsession.id");

        // Without a session started by startAuth in this HTTP session, there is nothing to poll,
        // so the reply is success:false.
        if (authSessionId == null) {
            sendJSONAnswer(false, "No AuthSession", httpServletResp);
            return;
        }

        try {
            BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
            sessionStateInt = sessionState.getAuthSessionStateValue();

            JSONObject answerObject = new JSONObject();
            // success:true only means the server was reached. The client must read
            // authSessionState to learn the outcome, and errormsg is present only for the error
            // states below.
            answerObject.put("success", true);
            answerObject.put("authSessionState", sessionStateInt);

            switch (sessionStateInt) {
            // States 0 and 8 are both treated as an unknown session.
            case 0:
            case 8:
                //AuthSession not found
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.invalid"));
                break;
            case 2:
                //Timeout.
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.expired"));
                break;
            case 3:
                //success! Request access token for two-step authentication
                requestAccessTokenForTwoStepAuthentication(httpServletReq);

                break;
            case 4:
                //denied
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.denied"));
                break;
            case 5:
                //suspended
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.suspended"));
                break;
            case 6:
                //canceled
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.warning.canceled"));
                break;
            // Any other state, such as one still pending, is returned without an errormsg so the
            // client keeps polling.
            default:
                break;
            }

            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (BelvoLixIDRESTException e) {
            //answer with errormsg:
            //sent this exception to the REST-Interface through Ajax as return JSONObject {success:false,
            // errormsg:ExceptionMsg}
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            return;
        }
    }

    /**
     * activates BelvoLix ID for current user.
     */
    private void handleCheckAuthAndActivateBelvoLixID(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException, JSONException {
        // The zero is only a starting value, since the server's answer overwrites it before it is
        // read.
        int sessionStateInt = 0;

        // The user is looked up before the session check, so a request without a started session
        // still needs a logged-in user.
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();

        String userKey = dataAccessor.getUserKeyForUsername(username);

        //Check if right session!
        String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(httpServletReq.getSession(), "activatemethods.authsession.id");

        // Activation requires a session id stored by startAuth in the same HTTP session.
        if (authSessionId == null) {
            sendJSONAnswer(false, "No AuthSession", httpServletResp);
            return;
        }

        try {
            BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);

            sessionStateInt = sessionState.getAuthSessionStateValue();

            JSONObject answerObject = new JSONObject();
            answerObject.put("success", true);
            answerObject.put("authSessionState", sessionStateInt);

            // The state codes and messages match handleCheckAuth. Only state 3 differs, because
            // here it activates BelvoLixID instead of requesting an access token.
            switch (sessionStateInt) {

            case 0:
            case 8:
                //AuthSession not found
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.invalid"));
                break;
            case 2:
                //Timeout.
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.expired"));
                break;
            case 3:
                //success! Activate BelvoLix ID for user
                try {
                    //get 2FAActivated Setting for user
                    BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                    activatedSettings.setTwoStepActive(true);

                    //save settings
                    dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);


                    // when told to inform the user, send mail
                    if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                        dataAccessor.mailActivateBelvoLixIDToUser(userKey, user.getDirectoryId());
                    }

                    // Every activation is logged with the client address as the servlet sees it.
                    dataAccessor.logActivateBelvoLixID(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());

                    //send Mail to Administrator(s) if needed
                    if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                        // check if user is in group(s)
                        if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailActivateBelvoLixIDToInformGroup(userKey, user.getDirectoryId());
                        }
                    }

                } catch (OperationFailedException e) {
                    // Each failure returns right away, so only the error JSON is written and the
                    // later write of answerObject never runs.
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("OperationFailedException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                } catch (ApplicationPermissionException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("ApplicationPermissionException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                } catch (InvalidAuthenticationException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("InvalidAuthenticationException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                } catch (DirectoryPermissionException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("DirectoryPermissionException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("runtime.OperationFailedException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                } catch (DirectoryNotFoundException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("DirectoryNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("runtime.UserNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                } catch (UserNotFoundException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
                    logger.error("com.atlassian.crowd.exception.UserNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    return;
                }
                // After a successful activation, the reply carries state 3 with no errormsg.
                break;

            case 4:
                //denied
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.denied"));
                break;
            case 5:
                //suspended
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.suspended"));
                break;
            case 6:
                //canceled
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.warning.canceled"));
                break;
            default:
                break;
            }

            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (BelvoLixIDRESTException e) {
            // REST failures during the state check are answered as success:false with the
            // localized prefix plus the exception text.
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            return;
        }
    }

    /**
     * Starts a BelvoLixID authentication session and answers with its data as JSON
     */
    private void startAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, String belvoLixId, String
            username, String userKey, long directoryId, HashMap<String, Object> context) throws RenderingException, IOException, JSONException {

        String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
        String serviceAddress = dataAccessor.getBaseUrl();

        // This setting is inverted when passed to the server call below.
        boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();

        // The logged line contains the BelvoLixID and the service name.
        logger.info("create a new authentication session for '" + belvoLixId + "' and service '" + serviceName + ".");

        JSONObject answerObject = new JSONObject();

        try {
            // The last argument asks the server for an access pass unless the no-access-pass
            // setting is on.
            BelvoLixIDRESTCreateAuthSessionResponse result = BelvoLixIDServerRESTConnector.getAuthSession(belvoLixId, serviceName, serviceAddress, !noAccesspass);

            // A null result without an exception is reported as a frozen BelvoLixID.
            if (null == result) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.secsignid.frozen"), httpServletResp);
                return;
            }

            // The check handlers read this session key to pick the session to poll. Each new start
            // replaces the previous id, so only the latest session can be checked or used to
            // activate.
            BelvoLixIDHttpSessionUtil.setAttribute(httpServletReq.getSession(), "activatemethods.authsession.id", String.valueOf(result.getAuthSessionId()));

            // JSONObject.append wraps each value in a JSON array, so the client receives for
            // example success:[true] and authsessionid:["123"]. The check handlers use put and
            // send plain values.
            answerObject.append("success", Boolean.TRUE);
            answerObject.append("authsessionid", String.valueOf(result.getAuthSessionId()));
            answerObject.append("authsessionicondata", result.getAuthSessionIconData());
            answerObject.append("servicename", serviceName);
            answerObject.append("serviceaddress", serviceAddress);
            answerObject.append("secsignid", belvoLixId);
            answerObject.append("username", username);

            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (BelvoLixIDRESTException e) {
            // A REST failure leaves any earlier session id in the HTTP session unchanged, because
            // the new id is stored only after the server call succeeds.
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            return;
        }

    }


}
