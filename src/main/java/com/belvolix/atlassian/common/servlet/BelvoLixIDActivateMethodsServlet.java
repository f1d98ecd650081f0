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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateAuthSessionResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that handles the activation of authentication methods for the
 * currently logged-in user.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

    /**
     * The serial version id stays fixed, so changing the fields does not alter it.
     */
    private static final long serialVersionUID = 6842235411471448500L;

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * These session keys are shared by the requests of one activation flow. Renaming a key here
     * means changing every place that reads it, or later steps will find nothing.
     */
    private static final String AUTH_SESSION_ID_KEY = "activatemethods.authsession.id";
    private static final String AUTH_SESSION_ICON_KEY = "authenticator.authsession.icon";
    private static final String AUTH_SESSION_BELVOLIX_ID_KEY = "authenticator.authsession.secsignid";
    private static final String ACCESS_TOKEN_AUTHORIZATION_ID_KEY = "activatemethods.accesstokenauthorizationid";
    private static final String ACCESS_TOKEN_KEY = "activatemethods.accesstoken";
    private static final String METHOD_TO_ACTIVATE_KEY = "activatemethods.methodtoactivate";

    private static final String TWO_STEP_KEY = "id";
    private static final String TOTP_KEY = "totp";
    private static final String MAIL_OTP_KEY = "mail-otp";

    private static final String FIDO_KEY = "fido";

    public BelvoLixIDActivateMethodsServlet(BelvoLixIDDataAccessor dataAccessor) {
        this.dataAccessor = dataAccessor;
    }

    /*
     * Dispatches the ajax-posts of the activation page by their request parameters.
     */
    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException {
        // The context map starts empty and is passed unchanged to every handler, so any values in
        // it come only from the handlers themselves.
        HashMap<String, Object> context = new HashMap<>();
        User user = dataAccessor.getUserCurrentlyLoggedIn();

        HttpSession session = httpServletRequest.getSession();

        // A session flagged with "belvolix.basicAuth" is refused every action below, even when a
        // user is logged in, and gets the same "User not authorized" answer as an anonymous
        // caller.
        boolean basicAuthUsed = session.getAttribute("belvolix.basicAuth") != null;

        // Each branch checks only whether its flag parameter is present, never its value, and
        // returns after handling. The first matching flag in this order wins, so a request
        // carrying several flags runs only the earliest one. A logged-in request with none of
        // these flags gets no JSON body at all.
        if (user != null && !basicAuthUsed) { // user is definitely logged-in
            if (httpServletRequest.getParameter("cancel-secsignid") != null) {
                // Cancelling needs the auth session id from the request. Without it the answer is
                // a failure and no REST call is made.
                String authSessionId = httpServletRequest.getParameter("authsessionid");
                if (authSessionId == null) {
                    sendJSONAnswer(false, "No AuthSession", httpServletResp);
                    return;
                }

                try {
                    // The REST error message is added directly after the localized text.
                    BelvoLixIDServerRESTConnector.cancelAuthSession(authSessionId);
                } catch (BelvoLixIDRESTException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                    return;
                }

                // A successful cancel returns without writing a JSON answer, so the client gets an
                // empty response rather than a success flag.
                return;// canceled
            }

            if (httpServletRequest.getParameter("activate-with-secsignid") != null) {
                try {
                    handleActivateWithBelvoLixID(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    // A JSONException is logged with its stack trace, and the client gets only the
                    // generic localized JSON error. The same handling repeats for every branch
                    // below.
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-with-mailotp") != null) {
                try {
                    handleActivateWithMailOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-with-totp") != null) {
                try {
                    handleActivateWithTOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }


            if (httpServletRequest.getParameter("activate-secsignid") != null) {
                try {
                    handleActivateBelvoLixID(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-totp") != null) {
                try {
                    handleActivateTOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-fido") != null) {
                try {
                    handleActivateFIDO(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-fido-finish-register") != null) {
                try {
                    handleActivateFIDOFinishRegister(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-fido-finish-register-exists") != null) {
                try {
                    handleActivateFIDOFinishRegisterExists(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-fido-finish-authenticate") != null) {
                try {
                    handleActivateFIDOFinishAuthenticate(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-mailotp") != null) {
                try {
                    handleActivateMailOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }

            if (httpServletRequest.getParameter("activate-totp-check-new") != null) {
                try {
                    handleCheckAndActivateTOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-mailotp-check-new") != null) {
                try {
                    handleCheckAndActivateMailOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }

            if (httpServletRequest.getParameter("activate-totp-check-old") != null) {
                try {
                    handleCheckTOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-mailotp-check-old") != null) {
                try {
                    handleCheckMailOTP(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }

            if (httpServletRequest.getParameter("secsignid-checkauthsession") != null) {
                try {
                    handleCheckAuth(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }

            if (httpServletRequest.getParameter("secsignid-checkauthsession-new") != null) {
                try {
                    handleCheckAuthAndActivateBelvoLixID(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }

            // Unlike the other branches, this one reads two extra parameters and passes them on
            // without checking them. Null or unknown values are handled in activateMethod.
            if (httpServletRequest.getParameter("activate-method") != null) {
                String authenticationMethod = httpServletRequest.getParameter("authentication-method");
                String methodToActivate = httpServletRequest.getParameter("method-to-activate");

                activateMethod(httpServletRequest, httpServletResp, authenticationMethod, methodToActivate);

                return;
            }
        } else {
            sendJSONAnswer(false, "User not authorized", httpServletResp);
            return;
        }
    }

    /**
     * This sets up activating methodToActivateKey, using authenticationMethodKey as the method the
     * user proves themselves with. The user is looked up again rather than passed in, and
     * user.getName() needs a logged-in user, which doPost has already checked.
     */
    private void activateMethod(HttpServletRequest request, HttpServletResponse response, String authenticationMethodKey, String methodToActivateKey) throws IOException {
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String userKey = dataAccessor.getUserKeyForUsername(user.getName());

        try {
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            BelvoLixIDRESTAuthenticationMethod authenticationMethod = convertKeyToAuthenticationMethod(authenticationMethodKey);
            BelvoLixIDRESTAuthenticationMethod methodToActivate = convertKeyToAuthenticationMethod(methodToActivateKey);

            // An unknown target method is rejected before anything is written to the session, so a
            // stale METHOD_TO_ACTIVATE_KEY from an earlier request is left as it was.
            if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN) {
                sendJSONAnswer(false, "Unknown method to activate.", response);
                return;
            }

            // The target method is stored in the session before the confirming method runs,
            // because the later steps, such as the auth-session and OTP checks, arrive as separate
            // requests and can only get it from here.
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), METHOD_TO_ACTIVATE_KEY, methodToActivate);
            // Whether an access token is needed depends on both the user's BelvoLixID and the
            // target method, and it is worked out once here for all the branches of the switch.
            boolean accessTokenRequired = isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);

            // An UNKNOWN confirming method is checked only after the target method has already
            // been saved in the session.
            switch (authenticationMethod) {
                case SEC_SIGN_ID:
                    activateMethodWithBelvoLixId(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case TOTP:
                    activateMethodWithTOTP(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case FIDO:
                    activateMethodWithFIDO(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case MAIL_OTP:
                    activateMethodWithMailOTP(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case UNKNOWN:
                    sendJSONAnswer(false, "Unknown authentication method.", response);
                    break;
            }
        } catch (ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), response);
        }
    }

    /**
     * The user is confirmed through a BelvoLixID auth session. The session id, and in one path the
     * icon data, go back to the client and are also kept in the HTTP session, so later check
     * requests can match the auth session the client is polling.
     */
    private void activateMethodWithBelvoLixId(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException {
        HttpSession session = request.getSession();

        try {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("secsignid", belvoLixId);

            // In the access-token path the auth session comes from the access-token authorization
            // request. Only the id and the BelvoLixID are stored, and AUTH_SESSION_ICON_KEY is not
            // written, so no icon data is sent to the client.
            if (accessTokenRequired) {
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID, methodToActivate);

                // Access token required
                parameters.put("authsessionid", String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));
                // The id is stored as a String, in the same form as the "authsessionid" parameter
                // sent to the client, so a later comparison with the id the client sends back
                // works on strings in both paths.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            } else {
                // Get auth session id & auth session icon
                String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
                String serviceAddress = dataAccessor.getBaseUrl();
                boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();

                // The last argument is the inverse of the no-access-pass setting. For example,
                // when getNoAccessPass() returns true, false is passed here.
                BelvoLixIDRESTCreateAuthSessionResponse createAuthSessionResponse = BelvoLixIDServerRESTConnector.getAuthSession(belvoLixId, serviceName, serviceAddress, !noAccesspass);

                parameters.put("authsessionid", String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                parameters.put("authsessionicondata", createAuthSessionResponse.getAuthSessionIconData());

                // The id, icon and BelvoLixID are stored together so that a later step can rebuild
                // or check the same auth session without another REST call.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ICON_KEY, createAuthSessionResponse.getAuthSessionIconData());
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            }

            // The parameters sent to the client always include "secsignid" and "authsessionid".
            // "authsessionicondata" is included only in the non-access-token path.
            sendSuccessJSONAnswer(response, parameters);
        } catch (BelvoLixIDRESTException e) {
            // Only REST failures are caught here. An IOException from writing the answer
            // propagates to the caller.
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"), response);
        }
    }

    /**
     * Nothing is created or stored in the session for TOTP, so the target method saved in
     * activateMethod is the only state this request leaves behind for the later TOTP check. The
     * user, BelvoLixID and access-token flag are not used here.
     */
    private void activateMethodWithTOTP(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException {
        // Nothing to prepare for TOTP, just confirm
        sendJSONAnswer(true, null, response);
    }
}
