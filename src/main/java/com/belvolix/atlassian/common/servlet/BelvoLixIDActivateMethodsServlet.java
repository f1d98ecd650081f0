package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.templaterenderer.RenderingException;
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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCheckAuthSessionStateResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateAuthSessionResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDOAuthenticateStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDORegisterStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTRestorationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTTOTPResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that handles the activation of authentication methods for the
 * currently logged-in user.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

    /**
     * Serial version for the Serializable contract that HttpServlet carries; the only per-instance
     * state of this servlet is the injected dataAccessor field.
     */
    private static final long serialVersionUID = 6842235411471448500L;

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    /**
     * All handlers read the user, settings and base URL through this accessor.
     */
    // for getting/putting things in the database
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * HTTP session attribute holding the auth session id that the client later polls. startAuth,
     * handleCheckAuth and handleCheckAuthAndActivateBelvoLixID write or read the same text as a
     * string literal instead of this constant, so changing the value here alone would make those
     * methods use a different attribute than activateMethodWithBelvoLixId.
     */
    private static final String AUTH_SESSION_ID_KEY = "activatemethods.authsession.id";
    /**
     * Attribute for the icon data of the auth session. It is written only in the path of
     * activateMethodWithBelvoLixId that creates a plain auth session; the access-token path leaves
     * it untouched, so a value from an earlier request can remain in the session.
     */
    private static final String AUTH_SESSION_ICON_KEY = "authenticator.authsession.icon";
    /**
     * Attribute naming the BelvoLixID that the stored auth session belongs to. Both paths of
     * activateMethodWithBelvoLixId write it next to the session id, so the pair always describes
     * the same auth session after that call.
     */
    private static final String AUTH_SESSION_BELVOLIX_ID_KEY = "authenticator.authsession.secsignid";
    /**
     * Attribute for the token id returned by the access-token authorization request.
     * requestAccessTokenAuthorization writes it and getAccessTokenAuthorizationId reads it, both
     * through a literal with this same text, so the constant and the literals must be kept equal.
     */
    private static final String ACCESS_TOKEN_AUTHORIZATION_ID_KEY = "activatemethods.accesstokenauthorizationid";
    /**
     * Attribute for the access token itself. The three requestAccessTokenFor... methods write it
     * and getAccessToken reads it, again through a matching literal; the token is then passed to
     * the TOTP QR, FIDO register and restore calls.
     */
    private static final String ACCESS_TOKEN_KEY = "activatemethods.accesstoken";
    /**
     * Attribute holding the target method as a BelvoLixIDRESTAuthenticationMethod enum value, not
     * as its key string. activateMethod writes it through this constant, and getMethodToActivate
     * reads it back through an equal literal and casts it to the enum type.
     */
    private static final String METHOD_TO_ACTIVATE_KEY = "activatemethods.methodtoactivate";

    /**
     * These key strings are exactly the cases that convertKeyToAuthenticationMethod recognises:
     * "id" maps to SEC_SIGN_ID, "totp" to TOTP and "mail-otp" to MAIL_OTP. The comparison there is
     * case-sensitive, so a client must send them in this exact form.
     */
    private static final String TWO_STEP_KEY = "id";
    private static final String TOTP_KEY = "totp";
    private static final String MAIL_OTP_KEY = "mail-otp";

    /**
     * Key for FIDO; convertKeyToAuthenticationMethod maps the same string to
     * BelvoLixIDRESTAuthenticationMethod.FIDO.
     */
    private static final String FIDO_KEY = "fido";

    /**
     * The accessor is supplied by whoever registers the servlet and is kept for its whole life.
     * Because the servlet has no other instance fields, concurrent requests share only this
     * accessor and their own HTTP sessions.
     */
    public BelvoLixIDActivateMethodsServlet(BelvoLixIDDataAccessor dataAccessor) {
        this.dataAccessor = dataAccessor;
    }

    /*
     * Dispatches the ajax-posts of the activation page by their request parameters.
     */
    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException {
        // A fresh map per request. It is handed to every handler, but the handlers build their
        // JSON answers from their own JSONObject or parameter maps, so putting a value here does
        // not by itself change an answer.
        HashMap<String, Object> context = new HashMap<>();
        // Null when nobody is logged in; that case skips every action and falls to the else branch
        // with the unauthorized answer.
        User user = dataAccessor.getUserCurrentlyLoggedIn();

        // getSession() without arguments creates a session when the request has none, so the
        // attribute lookup below always has a session object to read from.
        HttpSession session = httpServletRequest.getSession();

        // A session flagged with "belvolix.basicAuth" is refused every action below, even when a
        // user is logged in, and gets the same "User not authorized" answer as an anonymous
        // caller.
        boolean basicAuthUsed = session.getAttribute("belvolix.basicAuth") != null;

        // Every handler below calls getUserCurrentlyLoggedIn again and dereferences the result
        // without a null check, relying on this test having passed in the same request. If none of
        // the action parameters below is present, the method falls through and returns without
        // writing a body.
        if (user != null && !basicAuthUsed) { // user is definitely logged-in
            // The parameters are tested in a fixed order and each branch ends with return, so the
            // first one present wins; a request that carries two action parameters runs only the
            // earlier of them.
            if (httpServletRequest.getParameter("cancel-secsignid") != null) {
                // The id of the auth session to cancel comes from the request parameters, not from
                // the AUTH_SESSION_ID_KEY attribute that the check handlers read.
                String authSessionId = httpServletRequest.getParameter("authsessionid");
                if (authSessionId == null) {
                    sendJSONAnswer(false, "No AuthSession", httpServletResp);
                    return;
                }

                try {
                    // On success this branch writes no JSON body and just returns; only a server
                    // failure produces an answer, built from the localized prefix and the
                    // exception text.
                    BelvoLixIDServerRESTConnector.cancelAuthSession(authSessionId);
                } catch (BelvoLixIDRESTException e) {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                    return;
                }

                return;// canceled
            }

            // Every action below follows one pattern: the handler writes its own answer, and a
            // JSONException that escapes it is logged with its stack trace and turned into the
            // generic JSON error text, so the client always gets the success/errormsg shape.
            if (httpServletRequest.getParameter("activate-with-secsignid") != null) {
                try {
                    // Starts a BelvoLixID auth session for the user's first mapped ID; no
                    // activation settings are changed by this step.
                    handleActivateWithBelvoLixID(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }
            if (httpServletRequest.getParameter("activate-with-mailotp") != null) {
                try {
                    // Mails a code for the user's first mapped ID to the stored address. Unlike
                    // activate-mailotp it never creates an ID, and unlike
                    // activateMethodWithMailOTP it makes no access-token check.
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
                    // Answers success with no server call; the TOTP code itself is checked by a
                    // later request.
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
                    // Creates, restores or confirms the user's BelvoLixID: the answer carries QR
                    // data for a new or device-less ID, or auth session data when the ID already
                    // has devices.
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
                    // Answers with the TOTP QR image, key URI and extracted secret for the user's
                    // ID, creating and storing an ID first when none is mapped.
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
                    // First FIDO step: ensures an ID exists at the server and answers with the
                    // creation options the browser needs to register a credential.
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
                    // Second FIDO step: posts the browser's attestation to the server and, only if
                    // that succeeds, marks FIDO active in the stored settings.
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
                    // Marks FIDO active without any register call, for a credential the server
                    // already holds; the ID must still exist at the server.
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
                    // Completes a FIDO assertion used to confirm the user. When the target needs
                    // an access token, the assertion is redeemed for that token instead of a plain
                    // finish call.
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
                    // Creates and stores an ID when none is mapped, then mails the first code; the
                    // answer names the ID used.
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
                    // Verifies a TOTP code and, if it is right, sets the TOTP flag in the stored
                    // activation settings, then mails and audits.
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
                    // Mail-code counterpart of the TOTP activation; it distinguishes a wrong code
                    // from a code that does not exist.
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
                    // Checks a TOTP code without changing settings. When the target needs a token,
                    // this check is what obtains the token for the following activation requests.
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
                    // Checks a mail code only; nothing is stored and no token is requested.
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
                    // Polls the stored auth session; on the authenticated state it redeems a
                    // stored token authorization, if there is one.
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
                    // Polls the stored auth session; on the authenticated state it marks two-step
                    // login active for the user.
                    handleCheckAuthAndActivateBelvoLixID(httpServletRequest, httpServletResp, context);
                } catch (JSONException e) {
                    logger.error("JSONException on doPost: " + e.getMessage());
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.json"), httpServletResp);
                }
                return;
            }

            if (httpServletRequest.getParameter("activate-method") != null) {
                // authentication-method names how the user confirms, method-to-activate names what
                // is being set up. Both use the key strings of convertKeyToAuthenticationMethod,
                // and a missing parameter reaches it as null and becomes UNKNOWN.
                String authenticationMethod = httpServletRequest.getParameter("authentication-method");
                String methodToActivate = httpServletRequest.getParameter("method-to-activate");

                // activateMethod catches its Crowd and REST failures itself and declares only
                // IOException, so no JSONException wrapper is needed here.
                activateMethod(httpServletRequest, httpServletResp, authenticationMethod, methodToActivate);

                return;
            }
        } else {
            // The same text answers both a missing user and a session flagged for basic
            // authentication.
            sendJSONAnswer(false, "User not authorized", httpServletResp);
            return;
        }
    }

    /**
     * Entry step of the confirm-then-activate flow. It resolves the user's BelvoLixID, converts
     * both keys, remembers the target in the session, asks once whether the server demands an
     * access token, and lets the confirming method prepare its challenge. Example:
     * authentication-method=totp and method-to-activate=fido give TOTP and FIDO; if the server
     * reports that the ID cannot be used without a token, accessTokenRequired is true, and the
     * later TOTP check redeems a token before FIDO registration uses it.
     */
    private void activateMethod(HttpServletRequest request, HttpServletResponse response, String authenticationMethodKey, String methodToActivateKey) throws IOException {
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        // The user key is found by username; together with the user's directory id it addresses
        // the stored ID mapping and settings.
        String userKey = dataAccessor.getUserKeyForUsername(user.getName());

        try {
            // May throw one of the listed Crowd exceptions or a REST exception; each ends in the
            // multi-catch at the bottom with the generic crowd.all text, so the client never sees
            // which one it was.
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            BelvoLixIDRESTAuthenticationMethod authenticationMethod = convertKeyToAuthenticationMethod(authenticationMethodKey);
            BelvoLixIDRESTAuthenticationMethod methodToActivate = convertKeyToAuthenticationMethod(methodToActivateKey);

            // Only an unknown target is refused this early. An unknown confirming method is
            // refused later in the switch, after the session attribute has been written and the
            // token question asked.
            if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN) {
                sendJSONAnswer(false, "Unknown method to activate.", response);
                return;
            }

            // Written before the token question, so the session keeps this target even when that
            // server call throws; the later check handlers read it through getMethodToActivate.
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), METHOD_TO_ACTIVATE_KEY, methodToActivate);
            // Whether an access token is needed depends on both the user's BelvoLixID and the
            // target method, and it is worked out once here for all the branches of the switch.
            boolean accessTokenRequired = isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);

            // convertKeyToAuthenticationMethod returns only the five values handled here, so every
            // result reaches a case, and each case writes exactly one answer.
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
            // Logged with the full stack trace while the client receives only the localized
            // crowd.all text.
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
        // The same session the later poll reads the auth session id from, so polling must happen
        // within this HTTP session.
        HttpSession session = request.getSession();

        try {
            HashMap<String, Object> parameters = new HashMap<>();
            // The answer field is named secsignid although it carries the BelvoLixID.
            parameters.put("secsignid", belvoLixId);

            // In the access-token path the auth session comes from the access-token authorization
            // request. Only the id and the BelvoLixID are stored, and AUTH_SESSION_ICON_KEY is not
            // written, so no icon data is sent to the client.
            if (accessTokenRequired) {
                // The confirming method is always SEC_SIGN_ID here, while the granted capability
                // is chosen from methodToActivate inside requestAccessTokenAuthorization, which
                // also stores the token id in the session for the later poll.
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID, methodToActivate);

                // Access token required
                parameters.put("authsessionid", String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));
                // Stored as a String, the type handleCheckAuth and
                // handleCheckAuthAndActivateBelvoLixID cast the attribute to.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            } else {
                // Get auth session id & auth session icon
                String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
                // The base URL of the application is sent as the service address for the auth
                // session.
                String serviceAddress = dataAccessor.getBaseUrl();
                // getAuthSession receives the negation of this flag, so with no-access-pass
                // configured the last argument is false and otherwise true.
                boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();

                BelvoLixIDRESTCreateAuthSessionResponse createAuthSessionResponse = BelvoLixIDServerRESTConnector.getAuthSession(belvoLixId, serviceName, serviceAddress, !noAccesspass);

                parameters.put("authsessionid", String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                // Only this path sends icon data; the access-token path answers with the session
                // id alone.
                parameters.put("authsessionicondata", createAuthSessionResponse.getAuthSessionIconData());

                // The id, icon and BelvoLixID are stored together so that a later step can rebuild
                // or check the same auth session without another REST call.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                // Kept next to the session id, so the icon, the id and the BelvoLixID in the
                // session all describe this one auth session.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ICON_KEY, createAuthSessionResponse.getAuthSessionIconData());
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            }

            // success is added by sendSuccessJSONAnswer after the map entries, and a null icon
            // data value would drop that key from the answer because JSONObject.put removes keys
            // with null values.
            sendSuccessJSONAnswer(response, parameters);
        } catch (BelvoLixIDRESTException e) {
            // Only the REST exception is caught here; Crowd failures cannot occur in this method
            // since it uses no Crowd lookups.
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
        // In the token path the FIDO challenge comes from the access-token authorization response,
        // so one server call both stores the token id and yields the options; otherwise a plain
        // FIDO authenticate start supplies them.
        try {

            String requestOptions;
            if (accessTokenRequired) {
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(
                        request,
                        belvoLixId,
                        BelvoLixIDRESTAuthenticationMethod.FIDO,
                        methodToActivate
                );

                // The authorization response's FIDO field is sent under the same requestOptions
                // key as in the plain path, so the client handles both paths alike.
                requestOptions = accessTokenAuthorizationResponse.getFido();
            } else {
                BelvoLixIDRESTFIDOAuthenticateStartResponse authenticateStartResponse = BelvoLixIDServerRESTConnector
                        .startFIDOAuthenticate(belvoLixId);

                requestOptions = authenticateStartResponse.getRequestOptions();
            }

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("requestOptions", requestOptions);

            // A null requestOptions value would be dropped from the answer, since
            // createJSONObjectFromMap uses JSONObject.put.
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
        // isAccessTokenRequiredForActivation returns false whenever the target is MAIL_OTP, so
        // true here means mail codes were chosen to confirm some other target that needs a token;
        // that combination is refused with the generic text.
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
            // The code goes to the e-mail address of the directory user; it is verified later by
            // the mailCode check handlers, not by this method.
            BelvoLixIDServerRESTConnector.startMailAuth(
                    belvoLixId,
                    user.getEmailAddress()
            );

            // Plain success with no other fields; the client only learns that a mail was sent.
            sendJSONAnswer(
                    true,
                    null,
                    response
            );
        } catch (BelvoLixIDRESTException e) {
            // The server's own message is logged but not shown; the client sees the generic
            // crowd.all text.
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
        // Read again here instead of being passed in; doPost has already established that it is
        // not null.
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();
        String userKey = this.dataAccessor.getUserKeyForUsername(username);

        try {
            // The mapping is stored per user key and directory id, so the same username in two
            // directories resolves to separate entries.
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            // Only the first mapped ID is used; a user mapped to several BelvoLix IDs always
            // activates with the first one in the mapping string.
            String belvoLixId = idArray[0];

            // startAuth writes the answer itself and stores the auth session id for polling; its
            // REST failures are answered inside it, so none reach the catches below.
            startAuth(httpServletRequest, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);
        } catch (OperationFailedException e) {
            // Each catch sends the same generic text; only the log line names the exception type,
            // which is the place to look when diagnosing.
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
            // The stored value may list several IDs; the first is used, as in the other handlers.
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            String belvoLixId = idArray[0];

            // No access-token check is made here, and no ID is created; an unmapped user ends in
            // one of the catches or fails on the array access.
            BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, user.getEmailAddress());

            JSONObject answerObject = new JSONObject();
            // JSONObject.append stores the value inside a JSON array, so this answer reads
            // success:[true] while sendJSONAnswer writes success:true; the client must accept both
            // forms.
            answerObject.append("success", true);
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
        } catch (BelvoLixIDRESTException e) {
            // REST failures are not logged here; the server's localized message is appended to the
            // user-facing prefix instead.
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
     * Confirms TOTP as the chosen way to confirm the user with no server call; the code is checked
     * by handleCheckTOTP. The success value is appended, so it arrives as [true].
     */
    private void handleActivateWithTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        JSONObject answerObject = new JSONObject();
        answerObject.append("success", true);
        httpServletResp.setContentType("application/json");
        httpServletResp.getWriter().write(answerObject.toString());
    }

    private void handleActivateWithFIDO(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws JSONException, IOException {
        // answers with an empty JSON object
        JSONObject answerObject = new JSONObject();
        response.setContentType("application/json");
        response.getWriter().write(answerObject.toString());
    }

    /**
     * Handles TOTP activation for the logged-in user. If the user has no BelvoLixID yet,
     * one is created automatically according to the configured autofill setting.
     */
    private void handleActivateTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        // Collects secsignid, the QR fields, the secret and success with append, so each value
        // reaches the client wrapped in a one-element array.
        JSONObject answerObject = new JSONObject();

        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();
        String userKey = dataAccessor.getUserKeyForUsername(username);
        // Stays null when a catch below returns; the later test treats null and an empty array
        // alike as no mapped ID.
        String[] idArray = null;

        try {
            // Every Crowd failure of this lookup is answered with crowd.all and ends the request
            // before any ID is created at the server.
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
                // Each option is read once; the if-chain below uses only the first enabled one in
                // the order mail, username, username@company, pattern, and with none enabled no ID
                // is created.
                boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();


                if (autofillMail) {
                    // checkBelvoLixID returning true means the ID is already taken at the server.
                    // The mail address is lowercased for the ID but passed unchanged as the
                    // contact address.
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
                        // mail not taken
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
                        // Order of steps: create at the server, save the mapping, reset the
                        // activation settings, write the audit entry, then send mails. A failure
                        // part-way leaves the earlier steps in place and sends an error answer.
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
                        // New users get default 2FA activation settings together with their first
                        // BelvoLixID.
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase();
                        //Log Adding of BelvoLixID to audit log
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
                        // The user mail and the group mail are independent; the group mail needs
                        // both the admin option and membership of the user in an observed group,
                        // checked through the user's group mapping keys.
                        if(BelvoLixIDCommonStaticAccessor.getInformUser()){
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    } else {
                        // mail taken, create with indexes
                        int indexToAdd = 1;
                        // Suffixes start at 1 and rise by one per taken ID, appended with no
                        // separator. Example: if abc is taken and abc1 is taken too, abc2 is
                        // checked next and created if free. Each candidate costs one server round
                        // trip.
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
                    // The username ID is the name lowercased with each space replaced by an
                    // underscore; Ab Cd gives ab_cd, then ab_cd1, ab_cd2 and so on when taken.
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
                    // The company part comes from getCleanLowerCaseCompanyName and is joined with
                    // @; a suffix, if needed, is appended after the company part, not after the
                    // username.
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
                    // The configured pattern may contain the placeholders %username%,
                    // %displayname%, %mail% and %index%, each replaced below in turn.
                    String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
                    String result = autoFillPatterPattern;
                    result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
                    // Display names lose every space instead of getting underscores, and are
                    // lowercased after that; Ab Cd gives abcd here but ab_cd for %username%.
                    result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
                    result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
                    // %index% is simply removed; any numeric suffix is added after the whole
                    // result by the loop below. Example: pattern %username%.x%index% for Ab Cd
                    // gives ab_cd.x, then ab_cd.x1 if that is taken.
                    result = result.replace("%index%", "");
                    // Lowercases the literal text of the pattern as well as the substituted
                    // values, so the final ID is all lowercase.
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
                        // Same suffix rule as the other branches, applied to the finished pattern
                        // result.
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
                // REST failures append the server's message for the user; the Crowd and naming
                // failures below use crowd.all and are logged with stack traces.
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

            // Added before the QR request, but if that request fails sendJSONAnswer writes a
            // separate object, so the new ID is only sent on success.
            answerObject.append("secsignid", otpID);
            // get TOTP QR Code for generated secsignid
            try {
                // Passes the access token from the session, which is null unless a token step ran
                // earlier in this session.
                BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));

                // An empty QR image or key URI triggers exactly one more request, whose result is
                // used whatever it holds.
                if (totpResponse.getTotpQRCodeBase64().equals("") || totpResponse.getTotpKeyUri().equals("")) {
                    // is empty, next try
                    totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));
                }
                // A null field ends the request after the log line.
                if (totpResponse.getTotpQRCodeBase64() == null || totpResponse.getTotpKeyUri() == null) {
                    logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                    return;
                }

                // Both the key URI and the base64 QR image go to the client, so it can render the
                // code or offer the URI directly.
                answerObject.append("totpQRUrl", totpResponse.getTotpKeyUri());
                answerObject.append("totpQRCode", totpResponse.getTotpQRCodeBase64());

                String toExtract = totpResponse.getTotpKeyUri();
                // 7 is the length of "secret=", so startIndex points at the first character of the
                // secret's value.
                int startIndex = toExtract.indexOf("secret=") + 7;
                // The search for "&" starts at startIndex, so an "&" earlier in the URI cannot cut
                // the secret short. The secret ends at the first parameter that follows it, or at
                // the end of the URI when it is the last parameter.
                int endIndex = toExtract.indexOf("&", startIndex);
                // Example: for a?secret=XY&b=1, indexOf gives 2, startIndex is 9, the & sits at 11
                // and the secret is XY; when no parameter follows, the substring runs to the end
                // of the URI.
                String secret = endIndex < 0 ? toExtract.substring(startIndex) : toExtract.substring(startIndex, endIndex);
                answerObject.append("totpQRSecret", secret);

                answerObject.append("success", true);
            } catch (BelvoLixIDRESTException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                return;
            }

        } else {
            // user has secsignid set already
            String belvoLixId = idArray[0];
            // An already mapped user keeps the first stored ID; nothing is created or saved in
            // this branch.
            answerObject.append("secsignid", belvoLixId);

            // get TOTP QR Code for existing secsignid
            try {
                // Same QR request, single retry and secret extraction as in the new-ID branch.
                BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));

                if (totpResponse.getTotpQRCodeBase64().equals("") || totpResponse.getTotpKeyUri().equals("")) {
                    // is empty, next try
                    totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));
                }
                if (totpResponse.getTotpQRCodeBase64() == null || totpResponse.getTotpKeyUri() == null) {
                    logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                    return;
                }

                answerObject.append("totpQRUrl", totpResponse.getTotpKeyUri());
                answerObject.append("totpQRCode", totpResponse.getTotpQRCodeBase64());

                String toExtract = totpResponse.getTotpKeyUri();
                int startIndex = toExtract.indexOf("secret=") + 7;

                int endIndex = toExtract.indexOf("&", startIndex);

                String secret = endIndex < 0 ? toExtract.substring(startIndex) : toExtract.substring(startIndex, endIndex);

                answerObject.append("totpQRSecret", secret);

                answerObject.append("success", true);
            } catch (BelvoLixIDRESTException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
                return;
            }
            
        }
        
        // Reached only when a branch completed without returning, so success is already in the
        // object.
        httpServletResp.setContentType("application/json");
        httpServletResp.getWriter().write(answerObject.toString());
        return;
    }

	/*
	 * This servlet handles all method activation related tasks.
	 */

	private void handleActivateFIDO(HttpServletRequest request,HttpServletResponse response,HashMap<String,Object> context) throws JSONException, IOException{
		// Prepares FIDO registration: it makes sure the user has an ID the server knows, creating
		// and saving one if needed, then asks the server for the creation options.
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String userKey = dataAccessor.getUserKeyForUsername(user.getName());
		String belvoLixId=null;
		
		try{
			// Null when no ID is stored for the user, which leads to the autofill lookup below.
			belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
			
			if(belvoLixId==null){
				//there is no BelvoLixID? lets try to autofill it
				belvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
			}
			
			// A stored ID that the server does not know is created at the server as well, so this
			// covers both a freshly autofilled ID and a mapping whose ID is missing at the server.
			// The new ID starts with fresh activation settings.
			if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)){
				//no valid belvolixID exists
				//lets create a new one with the user's email address
				BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId,user.getEmailAddress());
				
				//store the belvoLixId for the user
				BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, belvoLixId);
				
				//start with fresh activation settings
				dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
			}
						
			// Optional label for the new credential; without the parameter null is passed on.
			String credentialNickname = request.getParameter("credentialNickname");
			
			// The access token is null unless an earlier token step in this session stored one.
			BelvoLixIDRESTFIDORegisterStartResponse registerResponse = BelvoLixIDServerRESTConnector.startFIDORegister(belvoLixId, credentialNickname,getAccessToken(request));
			
			HashMap<String,Object> parameters = new HashMap<>();
			// The options go under creationOptions, and sendSuccessJSONAnswer adds success:true.
			parameters.put("creationOptions", registerResponse.getCreationOptions());
			
			sendSuccessJSONAnswer(response, parameters);
			
		}catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException | OperationNotPermittedException | NamingException e){
			logger.error(e.getMessage(),e);
			// All failures, Crowd, REST and naming, give the same generic text; the full exception
			// is logged.
			sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
		}
		
	}
	/**
	 * Completes registration: it requires the user's stored ID to exist at the server, posts the
	 * browser's attestation, and only then marks FIDO active, mails and audits.
	 */
	private void handleActivateFIDOFinishRegister(HttpServletRequest request,HttpServletResponse response,HashMap<String,Object> context) throws JSONException, IOException{

		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String userKey = dataAccessor.getUserKeyForUsername(user.getName());

		//first we have to check for a valid secsignid
		try{

			String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);

			// The null test comes first, so checkBelvoLixID is never called with null here.
			if (belvoLixId==null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)){
				//there is no valid BelvoLixID for the user
				sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
				return;
			}

			//values from app
			String credentialId = request.getParameter("credentialId");
			// The client's registration values are passed to the server unchanged; this servlet
			// does not parse them.
			String clientDataJson = request.getParameter("clientDataJson");
			String attestationObject = request.getParameter("attestationObject");
			
			// If this call throws, the settings below stay untouched and the generic error is
			// sent.
			BelvoLixIDServerRESTConnector.finishFIDORegister(belvoLixId, credentialId, clientDataJson, attestationObject,getAccessToken(request));
			// Read, modify, save: the other method flags in the stored settings keep their values.
			BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
			activatedSettings.setFidoActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

			// The user mail is sent before the audit entry; the group mail follows only when
			// admins are informed and the user is observed.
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
			// Same bookkeeping as handleActivateFIDOFinishRegister without any server registration
			// call, for a credential that already exists.
			String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
			
			// The ID must exist at the server even though no FIDO call is made here.
			if (belvoLixId==null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)){
				sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
				return;
			}
		
			// Sets only the FIDO flag and saves; other method flags are preserved.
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

	/**
	 * Verifies a FIDO assertion that confirms the user. With a token required, the assertion is
	 * sent as a token request using the authorization id stored by activateMethodWithFIDO;
	 * otherwise it goes to a plain finish call.
	 */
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
						
			// The target method comes from the session, where activateMethod put it; without it
			// the value is UNKNOWN, the result is false and the plain path runs.
			boolean isAccessTokenActivated = isAccessTokenRequiredForActivation(belvoLixId,getMethodToActivate(request));
			
			if(isAccessTokenActivated==true){
				// A missing authorization id and a refused token request both yield false,
				// answered with the generic text.
				if(!this.requestAccessTokenForFIDOAuthentication(request, credentialId, clientDataJson, authenticatorData, signature, userHandle)){
					sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
					return;
				}
			}else{

				// A REST failure here is caught below and answered with crowd.all.
				BelvoLixIDServerRESTConnector.finishFIDOAuthenticate(belvoLixId, credentialId, clientDataJson, authenticatorData, signature, userHandle);
			}

			// Success is sent without any settings change; activating the target is a separate
			// request.
			sendJSONAnswer(true,null,response);

		}catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException e){
			logger.error(e.getMessage(),e);
			sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.all"),response);
		}
	}

    /*
     * Servlet Class to handle activation of BelvoLixID for a user
     */

    /**
     * Handles activation for the user currently logged in. It writes exactly one JSON answer on
     * every path, either directly, through sendJSONAnswer, or through startAuth. With no stored
     * BelvoLixID it picks and creates a new one. With stored IDs it works on the first one only.
     */
    private void handleActivateBelvoLixID(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp,HashMap<String, Object> context) throws JSONException, IOException {
        // Fields are mostly added with append; the branch for a mapped ID unknown to the server
        // uses put for its data fields, so those arrive as plain values while success is still an
        // array.
        org.json.JSONObject answerObject = new org.json.JSONObject();

        User user;
        String[] idArray = null;
        String username;
        String userKey;
        user = dataAccessor.getUserCurrentlyLoggedIn();
        username = user.getName();
        userKey = dataAccessor.getUserKeyForUsername(username);

        // check for the case that the user has already created a BelvoLixID
        try
        {
            // The stored value is a single string that may hold several BelvoLixIDs. The mapping
            // utility splits it into an array.
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            // The mapping utility returns null or an empty array when no ID is stored; both are
            // handled by the test below.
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
            // Chooses between two server interfaces for the new ID: createBelvoLixID returns a
            // restore URL and takes the mail, getCreateBelvoLixIDQrCode returns a create URL.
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

            try
            {

                // This block only picks a free ID name; nothing is created at the server until the
                // chosen interface call further down.
                autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();

                // Same priority as in the TOTP and mail handlers: the first enabled option decides
                // the name.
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
                        // Same suffix rule as elsewhere: abc taken gives abc1, then abc2, each
                        // checked at the server.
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
                    // Same placeholder replacement as in handleActivateTOTP, so both handlers
                    // derive identical names from one pattern.
                    String result = autoFillPatterPattern;
                    result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
                    result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
                    result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
                    result = result.replace("%index%", "");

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
                // A REST failure while picking the name ends the request before anything is
                // created or saved.
                sendJSONAnswer(false,BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e1.getLocalizedMessage(), httpServletResp);
                return;
            }

            if(useRestore)
            {
                // use new rest interface
                try
                {
                    // Creates the ID at the server with the user's mail and returns the QR image
                    // and restore URL in one response.
                    BelvoLixIDRESTCreateBelvoLixIDResponse newQrPair = BelvoLixIDServerRESTConnector.createBelvoLixID(qrID,user.getEmailAddress());
                    qrCode = newQrPair.getQrCodeBase64();
                    qrUrl = newQrPair.getRestoreUrl();
                    // The answer shows the unmodified directory address, not the lowercased one
                    // used for mail-based names.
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
                        // The mail arguments name the same user key and directory twice, as
                        // changed user and as target of the change.
                        dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), qrID);
                    }
                    // inform the admin group by mail if configured and the user is observed
                    if(BelvoLixIDCommonStaticAccessor.getInformAdmin())
                    {
                        if( BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                        {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), qrID);
                        }
                    }
                    // qrMail is only in this branch's answer; the old-interface branch sends
                    // create:true instead.
                    answerObject.append("qrMail",mail);
                    answerObject.append("qrID",qrID);
                    answerObject.append("savedQRCode",qrCode);
                    answerObject.append("savedUrl",qrUrl);
                    // qrExists tells the client the answer carries a QR code; it is appended like
                    // the other fields.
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
                    // Old interface: only a QR code and a create URL are requested, and the user's
                    // mail is not sent to the server.
                    BelvoLixIDRESTCreateQRCodeResponse newQrPair = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(qrID);
                    qrCode = newQrPair.getQrCodeBase64();
                    qrUrl = newQrPair.getCreateUrl();

                    // save new BelvoLixID for user
                    dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), qrID);
                    // save empty 2FA activated settings for user
                    dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId() , new BelvoLixID2FAActivatedSettings());

                    // Audit entry and mails follow the same order as in the new-interface branch.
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

                    // create marks the old-interface answer, which the client can use to tell the
                    // two flows apart.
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
            // Only the first mapped ID is considered, whatever else the mapping lists.
            String belvoLixId = idArray[0];
            try
            {
                // true means the ID exists at the server; false leads to creating it under the
                // stored name.
                if(BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId))
                {
                    String qrUrl = "";
                    String qrCode;
                    String qrID;
                    String qrMail = null;

                    // check if BelvoLixID has been activated already
                    devices = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixId);
                    // Any registered device counts as in use; a device count of zero leads to the
                    // restore QR code instead.
                    boolean restored = !(devices.getDeviceCount() == 0);


                    // With devices, the user confirms through startAuth, which writes its own
                    // answer and stores the auth session id for polling.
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
                        // The mail for the answer comes from the first user found for the key, not
                        // from the logged-in user object.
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

                    // The server does not know the stored ID, so it is created with the same name
                    // using the configured interface; no new name is picked.
                    boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();
                    if(useRestore)
                    {
                        // use new rest interface
                        BelvoLixIDRESTCreateBelvoLixIDResponse newQrPair = BelvoLixIDServerRESTConnector.createBelvoLixID(qrID, user.getEmailAddress());
                        qrCode = newQrPair.getQrCodeBase64();
                        qrUrl = newQrPair.getRestoreUrl();
                        // context receives the mail or the create flag, but the answer below is
                        // built only from answerObject.
                        context.put("qrMail", user.getEmailAddress());
                    }else
                    {
                        // use old rest interface
                        BelvoLixIDRESTCreateQRCodeResponse newQrPair = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(qrID);
                        qrCode = newQrPair.getQrCodeBase64();
                        qrUrl = newQrPair.getCreateUrl();
                        context.put("create", true);
                    }

                    // Saved through BelvoLixIDAuthenticationUtil here, while the no-ID branch
                    // calls dataAccessor directly and also resets activation settings, audits and
                    // mails.
                    BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(httpServletRequest, dataAccessor, user, qrID);

                    answerObject.put("qrID",qrID);
                    answerObject.put("savedQRCode",qrCode);
                    // Only this branch URL-encodes the URL as UTF-8; the other branches send it as
                    // the server returned it.
                    answerObject.put("savedUrl",URLEncoder.encode(qrUrl, "UTF-8"));
                    answerObject.put("qrExists",true);
                    // success uses append and arrives as [true], while the fields above, set with
                    // put, are plain values.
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
                // From here on the catches end without return; nothing follows the try in this
                // branch, so the method ends the same way.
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


    /*
     * Activates mail-based one-time passwords for the current user: uses the assigned BelvoLix ID
     * or creates, stores and announces a new one, then starts the mail authentication.
     */
    private void handleActivateMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException{
        // Answer fields are appended, as in the TOTP handler, so each arrives as a one-element
        // array.
        JSONObject answerObject = new JSONObject();

        String[] idArray = null;
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();
        String userKey = dataAccessor.getUserKeyForUsername(username);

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

        // Null and an empty array both mean no mapped ID, so a new one is built and created before
        // the first mail.
        if (idArray == null || idArray.length == 0){ // user is not assigned to any BelvoLix ID
            // Holds the ID the first code is sent for; set in whichever autofill branch runs.
            String otpID = ""; // this will hold the new BelvoLix ID

            // create the ID depending on the autofill values
            try {
                boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
                // Same priority as the other handlers: mail, then username, then username@company,
                // then pattern.
                if (autofillMail) {
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
                        // now we have a BelvoLixID, save it
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase();
                        // The audit entry records the new ID and the caller's remote address.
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
                        // Suffix loop: abc taken gives abc1, then abc2, until the server reports a
                        // free name.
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
                    // Same placeholder rules as the TOTP handler, so both produce identical IDs
                    // for one user and pattern.
                    result = result.replace("%username%",user.getName().toLowerCase().replace(" ", "_"));
                    result = result.replace("%displayname%",user.getDisplayName().replace(" ","").toLowerCase());
                    result = result.replace("%mail%",user.getEmailAddress().toLowerCase());
                    result = result.replace("%index%","");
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
                // A REST failure while creating the ID ends the request before any mail is sent.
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
                // The first code is mailed to the directory address, and the ID goes into the
                // answer so the client can show it.
                BelvoLixIDServerRESTConnector.startMailAuth(otpID, user.getEmailAddress());
                answerObject.append("secsignid", otpID);
                answerObject.append("success", true);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            } catch (BelvoLixIDRESTException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            }
        }else {
            // we already have a preassigned belvolix id, use it and don't create new ones
            String belvoLixID = idArray[0];
            try {
                // A mapped user gets the code for the first stored ID; nothing is created.
                BelvoLixIDServerRESTConnector.startMailAuth(belvoLixID, user.getEmailAddress());
                answerObject.append("secsignid", belvoLixID);
                answerObject.append("success", true);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            } catch (BelvoLixIDRESTException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            }
        }
    }

    /*
     * Handlers that check one-time codes (TOTP and mail OTP) and activate or verify
     * the chosen authentication method for the logged-in user.
     */

    private void handleCheckAndActivateTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        // Initialize
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
    	// Checks a TOTP code against the user's first mapped ID and, if right, marks TOTP active.
    	// No access token is involved in this check.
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
            	String belvoLixId = idArray[0];
                // A wrong code gives false; a server failure throws and gets the REST error text
                // instead.
                boolean result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixId, otpCode);
                
                // Settings are saved before any mail or audit call, so the activation stays stored
                // even if one of those calls throws afterwards and the client receives an error
                // answer.
                if(result) {
                    // otp was fine and is accepted :)
                    BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                    
                    // Set TOTP active
                    activatedSettings.setTotpActive(true);
                    
                    // save to db
                    this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
                  
                    // mailing
                    if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                        this.dataAccessor.mailActivateTOTPToUser(userKey, user.getDirectoryId());
                    }
                    
                    //logging
                        this.dataAccessor.logActivateTOTP(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());
                    
                    // mailing to group
                    if(BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                    	// The user's group mapping keys decide whether the admin group is
                    	// informed.
                    	List<String> userMappingKeys = this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId());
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
                // The server's message is appended for the user and not logged.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            } catch (OperationFailedException e) {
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
    
    private void handleCheckAndActivateMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
        // Initialize
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
    	// Mail-code counterpart of the TOTP activation. The verify response separates a valid
    	// code, a pending code that does not match, and no pending code, each with its own
    	// message.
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
                
                // The code arrives in the mailCode parameter, the same name handleCheckMailOTP
                // reads.
                BelvoLixIDRESTVerifyMailCodeResponse result = BelvoLixIDServerRESTConnector.verifyMailCode(belvoLixId, otpCode);
                
                // A valid code sets only the mail-OTP flag; the other flags are preserved by the
                // read-modify-save sequence.
                if(result.getValid()) {
                    // otp was fine and is accepted :)
                    BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                    
                    // Set mail OTP active
                    activatedSettings.setMailOtpActive(true);
                    
                    // save to db
                    this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
                  
                    // mailing
                    if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                        // The user is mailed before the audit entry, as in the TOTP handler.
                        this.dataAccessor.mailActivateMailOTPToUser(userKey, user.getDirectoryId());
                    }
                    
                    //logging
                    this.dataAccessor.logActivateMailOTP(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());
                    
                    // mailing to group
                    if(BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                    	List<String> userMappingKeys = this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId());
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
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            } catch (OperationFailedException e) {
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
    	// Confirming check before activation; the stored settings are never changed here.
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
            	String idString=this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            	String idArray[] = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
            	// Only the first mapped BelvoLixID is checked. If the array is empty, the exception
            	// is not caught here.
            	String belvoLixId = idArray[0];
            	
            	// Verify code at the server
                boolean result;
                // The token decision uses the target method from the session; if activate-method
                // was not called, it is UNKNOWN, no server question is asked and the plain
                // verification runs.
                if (isAccessTokenRequiredForActivation(belvoLixId, getMethodToActivate(httpServletRequest)))
                {
	            	// Request access token authorization from server and wait for it to verify the TOTP code
            		requestAccessTokenAuthorization(httpServletRequest, belvoLixId, BelvoLixIDRESTAuthenticationMethod.TOTP, getMethodToActivate(httpServletRequest));
            		// Must follow the authorization request, because it reads the token id that
            		// call just stored; on success it stores the access token for the activation
            		// requests. A rejected code comes back as false rather than an exception.
            		result = requestAccessTokenForTOTPAuthentication(httpServletRequest, otpCode);
                }
                else
                {
                	// Verify the TOTP code without second factor authentication
                	result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixId, otpCode);
                }
                
                // The same answer follows from both paths, so the client cannot tell whether a
                // token was obtained.
                if(result) {
                    this.sendJSONAnswer(true, null, httpServletResp);
                } else {
                    // otp wrong
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.otp.wrong"), httpServletResp);
                }
                
            } catch (BelvoLixIDRESTException e) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            } catch (OperationFailedException e) {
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

    /*
     * Servlet holding the handlers that verify a mail one-time code, poll the state of an
     * authentication session, activate BelvoLixID after a successful check, and start a new
     * authentication session.
     */

    /*
     * checks if the given OTP is a valid mail code for the currently logged in user.
     * return a JSONObject containing success:true/false and erromsg: String.
     */
    private void handleCheckMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {

        // Verifies a mail code without changing anything; used to confirm the user before
        // activation.
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();

        String userKey = dataAccessor.getUserKeyForUsername(username);

        String otpCode = httpServletRequest.getParameter("mailCode");
        // null and empty both count as a wrong code and are answered without a server call.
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
            // Only the first stored ID is used to verify the code.
            String belvoLixId = idArray[0];

            // The response tells whether the code was valid and, if not, whether a code exists at
            // all.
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
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            return;
        } catch (OperationFailedException e) {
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
        int sessionStateInt = 0;

        //check if right AuthSession!
        String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(httpServletReq.getSession(), "activatemethods.authsession.id");

        // Null until startAuth or activateMethodWithBelvoLixId stored an id in this session.
        if (authSessionId == null) {
            sendJSONAnswer(false, "No AuthSession", httpServletResp);
            return;
        }

        try {
            BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
            // The state is compared with the BelvoLixIDCommonConstants values below.
            sessionStateInt = sessionState.getAuthSessionStateValue();

            JSONObject answerObject = new JSONObject();
            // success is true whenever the server answered; the outcome is in authSessionState
            // and, for failed states, in errormsg.
            answerObject.put("success", true);
            answerObject.put("authSessionState", sessionStateInt);

            switch (sessionStateInt) {
            // No state and invalid share one message.
            case BelvoLixIDCommonConstants.SESSION_STATE_NOSTATE:
            case BelvoLixIDCommonConstants.SESSION_STATE_INVALID:
                //AuthSession not found
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.invalid"));
                break;
            case BelvoLixIDCommonConstants.SESSION_STATE_EXPIRED:
                //Timeout.
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.expired"));
                break;
            // Only this state triggers a token request. It does nothing when no authorization id
            // is stored, and a failed token request is only logged, so the client still sees
            // success.
            case BelvoLixIDCommonConstants.SESSION_STATE_AUTHENTICATED:
                //success! Request access token for two-step authentication
                requestAccessTokenForTwoStepAuthentication(httpServletReq);

                break;
            case BelvoLixIDCommonConstants.SESSION_STATE_DENIED:
                //denied
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.denied"));
                break;
            case BelvoLixIDCommonConstants.SESSION_STATE_SUSPENDED:
                //suspended
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.suspended"));
                break;
            case BelvoLixIDCommonConstants.SESSION_STATE_CANCELED:
                //canceled
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.warning.canceled"));
                break;
            // Any other state value is sent without errormsg.
            default:
                break;
            }

            // Fields are added with put here, so they arrive as plain values.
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
        int sessionStateInt = 0;

        // Read before the session check, so the lookups happen even when no auth session is
        // stored.
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        String username = user.getName();

        String userKey = dataAccessor.getUserKeyForUsername(username);

        //Check if right session!
        String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(httpServletReq.getSession(), "activatemethods.authsession.id");

        // Same guard as handleCheckAuth, reading the attribute through the same literal.
        if (authSessionId == null) {
            sendJSONAnswer(false, "No AuthSession", httpServletResp);
            return;
        }

        try {
            // A REST failure while polling is answered with the server's message; no settings are
            // touched.
            BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);

            sessionStateInt = sessionState.getAuthSessionStateValue();

            JSONObject answerObject = new JSONObject();
            answerObject.put("success", true);
            answerObject.put("authSessionState", sessionStateInt);

            // The state codes and messages match handleCheckAuth. Only state 3 differs, because
            // here it activates BelvoLixID instead of requesting an access token.
            switch (sessionStateInt) {

            case BelvoLixIDCommonConstants.SESSION_STATE_NOSTATE:
            case BelvoLixIDCommonConstants.SESSION_STATE_INVALID:
                //AuthSession not found
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.invalid"));
                break;
            case BelvoLixIDCommonConstants.SESSION_STATE_EXPIRED:
                //Timeout.
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.expired"));
                break;
            // Settings are saved before the mails and the audit entry; a Crowd failure in this
            // block sends an error answer and returns, skipping the state answer below.
            case BelvoLixIDCommonConstants.SESSION_STATE_AUTHENTICATED:
                //success! Activate BelvoLix ID for user
                try {
                    //get 2FAActivated Setting for user
                    BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                    // Sets only the two-step flag; other flags keep their stored values.
                    activatedSettings.setTwoStepActive(true);

                    //save settings
                    dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);


                    // when told to inform the user, send mail
                    if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                        dataAccessor.mailActivateBelvoLixIDToUser(userKey, user.getDirectoryId());
                    }

                    // The audit entry records the caller's remote address.
                    dataAccessor.logActivateBelvoLixID(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());

                    //send Mail to Administrator(s) if needed
                    if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                        // check if user is in group(s)
                        if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailActivateBelvoLixIDToInformGroup(userKey, user.getDirectoryId());
                        }
                    }

                } catch (OperationFailedException e) {
                    // The log lines in these catches carry the handleActivateSuccessfullBelvoLixID
                    // label, which is the text to search for in logs.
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
                // After a successful activation the normal state answer with success and the state
                // value is sent.
                break;

            case BelvoLixIDCommonConstants.SESSION_STATE_DENIED:
                //denied
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.denied"));
                break;
            case BelvoLixIDCommonConstants.SESSION_STATE_SUSPENDED:
                //suspended
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.session.suspended"));
                break;
            case BelvoLixIDCommonConstants.SESSION_STATE_CANCELED:
                //canceled
                answerObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.warning.canceled"));
                break;
            default:
                break;
            }

            // Written only when no catch returned earlier, so exactly one answer goes out.
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (BelvoLixIDRESTException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            return;
        }
    }

    /**
     * Starts a BelvoLixID authentication session and answers with its data as JSON
     */
    private void startAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, String belvoLixId, String
            username, String userKey, long directoryId, HashMap<String, Object> context) throws RenderingException, IOException, JSONException {

        // The service name and base URL are shown with the auth session and echoed in the answer.
        String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
        String serviceAddress = dataAccessor.getBaseUrl();

        boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();

        // The logged line contains the BelvoLixID and the service name.
        logger.info("create a new authentication session for '" + belvoLixId + "' and service '" + serviceName + ".");

        JSONObject answerObject = new JSONObject();

        try {
            // The last argument is true unless no-access-pass is configured, the same rule as in
            // activateMethodWithBelvoLixId.
            BelvoLixIDRESTCreateAuthSessionResponse result = BelvoLixIDServerRESTConnector.getAuthSession(belvoLixId, serviceName, serviceAddress, !noAccesspass);

            // A null result without an exception is reported as a frozen BelvoLixID.
            if (null == result) {
                // A null result without an exception is answered as a frozen ID.
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.secsignid.frozen"), httpServletResp);
                return;
            }

            // Only the id is stored, under the same text as AUTH_SESSION_ID_KEY, which the check
            // handlers poll; icon and ID are not kept.
            BelvoLixIDHttpSessionUtil.setAttribute(httpServletReq.getSession(), "activatemethods.authsession.id", String.valueOf(result.getAuthSessionId()));

            // All fields use append, so each arrives as a one-element array.
            answerObject.append("success", Boolean.TRUE);
            answerObject.append("authsessionid", String.valueOf(result.getAuthSessionId()));
            answerObject.append("authsessionicondata", result.getAuthSessionIconData());
            answerObject.append("servicename", serviceName);
            answerObject.append("serviceaddress", serviceAddress);
            answerObject.append("secsignid", belvoLixId);
            // The username is echoed so the client can show who is confirming.
            answerObject.append("username", username);

            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (BelvoLixIDRESTException e) {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
            return;
        }

    }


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
		// The fallback answer writer; it always produces either success:true or success:false with
		// errormsg.
		JSONObject answerObject = new JSONObject();
		if (success)
		{
			try
			{
				// On success errormsg is ignored, so a message passed with true never reaches the
				// client.
				answerObject.put("success", true);
				httpServletResp.setContentType("application/json");
				httpServletResp.getWriter().write(answerObject.toString());
			} catch (JSONException e)
			{
				logger.error("Exception on success msg '" + errormsg
						+ "' with reason: " + e.getMessage(), e);
				// The JSON is built before anything is written, so on a build failure a 400 status
				// can still be set.
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST,
						e.getMessage());
			}
		} else
		{
			try
			{
				answerObject.put("success", false);
				// JSONObject.put with a null value removes the key, so a null errormsg leaves only
				// success:false.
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
			// Null map values are dropped by put, so an entry with a null value is absent from the
			// answer.
			answerObject = createJSONObjectFromMap(parameters);
			// success is set after the map entries, so a map entry named success would be
			// overwritten.
			answerObject.put("success", true);

			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
		} catch (JSONException e)
		{
			// A JSONException here is printed to standard error and nothing is written to the
			// response.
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
		// Same activation bookkeeping as the authenticated state of
		// handleCheckAuthAndActivateBelvoLixID, followed by a plain success answer.
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);

		try
		{
			BelvoLixID2FAActivatedSettings activatedSettings = this.dataAccessor
					.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
			// Sets only the two-step flag; the read-modify-save keeps the other flags.
			activatedSettings.setTwoStepActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

			/*
			 * inform user
			 */
			if (BelvoLixIDCommonStaticAccessor.getInformUser())
			{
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
			
			// The success answer is sent only after saving, mails and audit have all completed.
			sendJSONAnswer(true, null, httpServletResp); //no error msg also in success = true
			return;
			
		}catch (OperationFailedException e){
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
			// MAIL_OTP and UNKNOWN return here without a server call.
			return false;
		} else
		{
			// For the other targets the server reports whether the ID may be used without a token;
			// a token is required exactly when that is false.
			BelvoLixIDRESTAccessTokenInfoResponse accessTokenInfoResponse = BelvoLixIDServerRESTConnector
					.getAccessTokenInfo(belvoLixID);

			/*
			 * as only if access is allowed, we do not need any access tokens
			 */
			return !accessTokenInfoResponse.isAccessAllowedWithoutToken();
		}
	}

	/**
	 * Reads the target method key that the data accessor keeps for this user and directory, unlike
	 * getMethodToActivate, which reads the HTTP session.
	 */
	private BelvoLixIDRESTAuthenticationMethod getAuthenticationMethodFromMethodToActivate(String userKey, long directoryId)
			throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException
	{
		String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, directoryId);

		return convertKeyToAuthenticationMethod(selectedInactiveMethod);
	}

	/**
	 * Maps the key strings used by the client to the enum; anything not recognised becomes UNKNOWN
	 * instead of an error.
	 */
	private BelvoLixIDRESTAuthenticationMethod convertKeyToAuthenticationMethod(String key)
	{
		// A null key cannot reach the String switch, which would throw on null.
		if (key == null)
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
		else
		{
			// The switch on String uses equals, so matching is case-sensitive: totp gives TOTP,
			// while TOTP or an empty string gives UNKNOWN.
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
		// Maps the target to the capability the token will grant: TOTP to TOTP_SECRET, SEC_SIGN_ID
		// to SEC_SIGN_ID_DEVICE, FIDO to FIDO_DEVICE. MAIL_OTP and UNKNOWN fall back to
		// SEC_SIGN_ID_DEVICE with a debug line.
		Capability capability;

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
			logger.debug("No Capability was found for " + methodToActivate + ". Using "
					+ Capability.SEC_SIGN_ID_DEVICE);
			capability = Capability.SEC_SIGN_ID_DEVICE;
		}

		// authenticationMethod tells the server how the user will confirm; the response carries
		// the auth session id or FIDO options that the callers send on.
		BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = BelvoLixIDServerRESTConnector
				.requestAccessTokenAuthorization(belvoLixID, authenticationMethod,
						capability);

		// Storing the token id overwrites any earlier one, so the latest authorization is the one
		// the later token requests redeem.
		BelvoLixIDHttpSessionUtil
				.setAttribute(
						request.getSession(),
						"activatemethods.accesstokenauthorizationid",
						accessTokenAuthorizationResponse.getTokenId());

		return accessTokenAuthorizationResponse;
	}

	private String getAccessTokenAuthorizationId(HttpServletRequest request)
	{
		// Null when no authorization was requested in this session.
		return (String) BelvoLixIDHttpSessionUtil
				.getAttribute(
						request.getSession(),
						"activatemethods.accesstokenauthorizationid");
	}

	/**
	 * Redeems the stored authorization after a confirmed auth session. It returns silently when no
	 * authorization was requested, and failures are only logged.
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

			// Overwrites any earlier token in the session with the newly issued one.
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
	 * Redeems the authorization with a TOTP code; returns true only when the server issued a
	 * token, which is then stored.
	 */
	private boolean requestAccessTokenForTOTPAuthentication(HttpServletRequest request, String totp)
	{
		String tokenId = getAccessTokenAuthorizationId(request);
		// Without a stored authorization id no server call is made and the check counts as failed.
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
	 * Redeems the authorization with the FIDO assertion fields, passed on unchanged; returns true
	 * only when a token was issued and stored.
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

	/**
	 * Null when no token was obtained in this session; callers pass it to the server as is.
	 */
	private String getAccessToken(HttpServletRequest request)
	{
		return (String) BelvoLixIDHttpSessionUtil
				.getAttribute(request.getSession(),
						"activatemethods.accesstoken");
	}

	private BelvoLixIDRESTAuthenticationMethod getMethodToActivate(HttpServletRequest request)
	{
		// The stored value is the enum itself, so it is cast back directly.
		BelvoLixIDRESTAuthenticationMethod methodToActivate = (BelvoLixIDRESTAuthenticationMethod) BelvoLixIDHttpSessionUtil
				.getAttribute(request.getSession(),
						"activatemethods.methodtoactivate");

		// A missing attribute means activate-method was not called in this session; UNKNOWN then
		// makes isAccessTokenRequiredForActivation return false.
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
		JSONObject createdObject = new JSONObject();

		for (Map.Entry<String, Object> entry : map.entrySet())
		{
			// Keys are copied in the map's iteration order; a null value removes the key instead
			// of storing a JSON null.
			createdObject.put(entry.getKey(), entry.getValue());
		}

		return createdObject;
	}
}
