package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDOAuthenticateStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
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

public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

    private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Starts FIDO activation of methodToActivate for the given BelvoLix ID and answers with the
     * WebAuthn request options the browser needs to sign. On a REST failure the error is logged
     * and a generic failure answer is sent instead; the user parameter is not read.
     */
    private void activateMethodWithFIDO(HttpServletRequest request,
                                        HttpServletResponse response,
                                        User user,
                                        String belvoLixId,
                                        boolean accessTokenRequired,
                                        BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException {
        try {

            String requestOptions;
            // With an access token the FIDO request options come from the token authorization
            // response rather than from a plain FIDO start, so both paths hand the browser the
            // same "requestOptions" field.
            if (accessTokenRequired) {
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(
                        request,
                        belvoLixId,
                        BelvoLixIDRESTAuthenticationMethod.FIDO,
                        methodToActivate
                );

                requestOptions = accessTokenAuthorizationResponse.getFido();
            } else {
                BelvoLixIDRESTFIDOAuthenticateStartResponse authenticateStartResponse = BelvoLixIDServerRESTConnector
                        .startFIDOAuthenticate(belvoLixId);

                requestOptions = authenticateStartResponse.getRequestOptions();
            }

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("requestOptions", requestOptions);

            sendSuccessJSONAnswer(response, parameters);
        } catch (BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(
                    false,
                    BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),
                    response
            );
        }
    }

    /**
     * Sends a one-time password by mail to the user's address for the given BelvoLix ID. Answers
     * success with no message, or the generic error on a REST failure or when an access token is
     * required.
     */
    private void activateMethodWithMailOTP(HttpServletRequest request,
                                           HttpServletResponse response,
                                           User user,
                                           String belvoLixId,
                                           boolean accessTokenRequired,
                                           BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException {
        // Mail-OTP has no access-token path here, so the request is refused with the generic error
        // before any mail is sent.
        if (accessTokenRequired) {
            logger.info("Mail-OTP is not supported with access tokens.");
            sendJSONAnswer(
                    false,
                    BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),
                    response
            );
            return;
        }

        try {
            // The OTP mail goes to the address stored on the logged-in Crowd user, not to any
            // address supplied in the request.
            BelvoLixIDServerRESTConnector.startMailAuth(
                    belvoLixId,
                    user.getEmailAddress()
            );

            sendJSONAnswer(
                    true,
                    null,
                    response
            );
        } catch (BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(
                    false,
                    BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),
                    response
            );
        }
    }

    /**
     * Looks up the BelvoLix IDs mapped to the logged-in user in their directory and starts
     * authentication with the first one. Any Crowd failure is answered with the generic error
     * text.
     */
    private void handleActivateWithBelvoLixID(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        // Acts on the user of the current session, never on a user named in the request.
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();
        String userKey = this.dataAccessor.getUserKeyForUsername(username);

        try {
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            // Only the first mapped ID is used; a user mapped to several BelvoLix IDs always
            // activates with the first one in the mapping string.
            String belvoLixId = idArray[0];

            startAuth(httpServletRequest, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);
        } catch (OperationFailedException e) {
            // Every Crowd lookup failure ends in the same generic error answer; the exception type
            // is only told apart in the log. The answer is sent before logging so the client gets
            // a reply even if logging is slow.
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleActivateWithBelvoLixID:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (ApplicationPermissionException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleActivateWithBelvoLixID:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (InvalidAuthenticationException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleActivateWithBelvoLixID:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleActivateWithBelvoLixID:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleActivateWithBelvoLixID:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (DirectoryNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleActivateWithBelvoLixID:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleActivateWithBelvoLixID:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        }
    }

    /**
     * Mail-OTP activation for the logged-in user, using the first mapped BelvoLix ID and the user's
     * stored e-mail address.
     */
    private void handleActivateWithMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();
        String userKey = this.dataAccessor.getUserKeyForUsername(username);

        try {
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            String belvoLixId = idArray[0];

            BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, user.getEmailAddress());

            JSONObject answerObject = new JSONObject();
            // JSONObject.append stores the value inside an array, so the body reads
            // {"success":[true]} rather than {"success":true}; clients reading this answer must
            // accept the array form.
            answerObject.append("success", true);
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
        } catch (BelvoLixIDRESTException e) {
            // REST failures are shown to the user with the server's localized message appended to
            // the translated prefix, unlike the Crowd failures below, which all share one generic
            // text and are logged instead.
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
        } catch (OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleActivateWithMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (ApplicationPermissionException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleActivateWithMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (InvalidAuthenticationException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleActivateWithMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleActivateWithMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleActivateWithMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (DirectoryNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleActivateWithMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleActivateWithMailOTP:" + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        }
    }

    /**
     * TOTP activation needs no server call at this step, so it only answers success.
     */
    private void handleActivateWithTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        JSONObject answerObject = new JSONObject();
        // Same array form as the Mail-OTP answer: {"success":[true]}. Nothing is started on the
        // server for TOTP, the answer only confirms the step.
        answerObject.append("success", true);
        httpServletResp.setContentType("application/json");
        httpServletResp.getWriter().write(answerObject.toString());
    }

    /**
     * FIDO activation answers with the body {} and no success field.
     */
    private void handleActivateWithFIDO(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws JSONException, IOException {
        // answers with an empty JSON object
        JSONObject answerObject = new JSONObject();
        response.setContentType("application/json");
        response.getWriter().write(answerObject.toString());
    }
}
