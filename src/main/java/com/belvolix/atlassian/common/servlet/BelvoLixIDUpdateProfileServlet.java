/*
 * Handles POSTs from a user's personal page that revoke "trusted device" tokens. doPost acts only
 * when the "secsignid-trust-device-change" parameter is present and passes the request to
 * saveChangesForTrustDevice. That method resolves the logged-in user and their user key through
 * the injected BelvoLixIDDataAccessor. It then removes either the token named by this browser's
 * cookie ("current") or all of the user's tokens ("all"). Each path through
 * saveChangesForTrustDevice writes exactly one JSON answer {"success":true|false} through
 * sendResponse.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDUpdateProfileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDUpdateProfileServlet.class);

    /**
     * Supplies the current user, the user-key lookup, the application name used in the cookie
     * name, and the token store.
     */
    private final BelvoLixIDDataAccessor dataAccessor;

    public BelvoLixIDUpdateProfileServlet(BelvoLixIDDataAccessor dataAccessor){
        this.dataAccessor = dataAccessor;
    }

    /**
     * When the change parameter is absent, the method returns without writing any response body.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        //save data from personal page
        if(request.getParameter("secsignid-trust-device-change") != null){
            saveChangesForTrustDevice(request,response);
            return;
        }
    }

    /**
     * Checks run in order (logged-in user, then user key, then type), and the first one that fails
     * answers false and stops.
     */
    private void saveChangesForTrustDevice(HttpServletRequest request,HttpServletResponse response){
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        if(user == null){
            sendResponse(response, false);
            return;
        }

        // The key is looked up by the user's name, and a null key means there is nothing to remove
        // tokens for, so the answer is false.
        String userKey = dataAccessor.getUserKeyForUsername(user.getName());
        if(userKey == null){
            sendResponse(response, false);
            return;
        }

        // Only "current" and "all" are accepted; any other value, or a missing parameter, falls to
        // the final else and answers false.
        String type = request.getParameter("type");

        if("current".equals(type)){
            // The lookup returns null when there is no cookie, no cookie for this application, or
            // the stored-token lookup throws, and each of these cases answers false.
            BelvoLixIDTrustDeviceToken token = getTrustDeviceTokenFromRequest(userKey, user.getDirectoryId(), request);
            if(token == null){
                sendResponse(response, false);
                return;
            }

            try {
                // Each checked exception is logged with its stack trace, answered false, and
                // followed by a return, so the success answer below is never also written.
                dataAccessor.removeTrustDeviceToken(userKey, user.getDirectoryId(), token);
            } catch (UserNotFoundException e) {
                logger.error("UserNotFoundException on saveChangesForTrustDevice");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (OperationFailedException e) {
                logger.error("OperationFailedException on saveChangesForTrustDevice");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (DirectoryNotFoundException e) {
                logger.error("DirectoryNotFoundException on saveChangesForTrustDevice");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (InvalidAuthenticationException e) {
                logger.error("InvalidAuthenticationException on saveChangesForTrustDevice");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (ApplicationPermissionException e) {
                logger.error("InvalidAuthenticationException on saveChangesForTrustDevice");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (DirectoryPermissionException e) {
                logger.error("DirectoryPermissionException on saveChangesForTrustDevice");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            }
        }else if("all".equals(type)){
            try {
                // Removes every token of the user in their directory, so no cookie or user agent
                // is needed here.
                dataAccessor.removeAllTrustDeviceTokens(userKey, user.getDirectoryId());
            } catch (UserNotFoundException e) {
                logger.error("UserNotFoundException on saveChangesForTrustDevice for all");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (OperationFailedException e) {
                logger.error("OperationFailedException on saveChangesForTrustDevice for all");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (DirectoryNotFoundException e) {
                logger.error("DirectoryNotFoundException on saveChangesForTrustDevice for all");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (InvalidAuthenticationException e) {
                logger.error("InvalidAuthenticationException on saveChangesForTrustDevice for all");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (ApplicationPermissionException e) {
                logger.error("InvalidAuthenticationException on saveChangesForTrustDevice for all");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            } catch (DirectoryPermissionException e) {
                logger.error("DirectoryPermissionException on saveChangesForTrustDevice for all");
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendResponse(response, false);
                return;
            }
        }else{
            sendResponse(response, false);
            return;
        }

        // Reached only after a "current" or "all" removal finished without an exception.
        sendResponse(response, true);
    }

    /**
     * Writes a one-field JSON object and logs any JSON or I/O error without rethrowing, so callers
     * always continue normally.
     */
    private void sendResponse(HttpServletResponse response, boolean success){
        try{
            JSONObject answerObject = new JSONObject();
            answerObject.put("success", success);

            response.setContentType("application/json");
            response.getWriter().write(answerObject.toString());
        } catch (JSONException e) {
            logger.error(e.getMessage(),e);
        } catch (IOException e) {
            logger.error(e.getMessage(),e);
        }
    }

    /**
     * Finds this application's token cookie, then asks the data accessor for the stored token that
     * matches the user, the directory, the cookie value and the browser's User-Agent.
     */
    private BelvoLixIDTrustDeviceToken getTrustDeviceTokenFromRequest(String userKey, long dirId, HttpServletRequest request){
        Cookie[] cookies = request.getCookies();
        if(cookies == null)
            return null;

        String tokenValue = null;
        for (Cookie cookie : cookies) {
            // The cookie name is built from the application name in lower case, so for an
            // application name "Demo" the cookie is "secsignid_trustdevicetoken_demo". The break
            // keeps the first matching cookie.
            if (cookie.getName().equals("secsignid_trustdevicetoken_" + dataAccessor.getApplication().toLowerCase())) {
                tokenValue = cookie.getValue();
                break;
            }
        }
        if(tokenValue == null)
            return null;
        // A missing or empty User-Agent header is replaced with the literal "empty", so the lookup
        // always gets a non-empty agent string.
        String userAgent = request.getHeader("User-Agent");
        if(userAgent == null || userAgent.equals(""))
            userAgent = "empty";
        try {
            return dataAccessor.getTrustDeviceToken(userKey, dirId, tokenValue, userAgent);
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (InvalidAuthenticationException e) {
            logger.error("InvalidAuthenticationException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (ApplicationPermissionException e) {
            logger.error("InvalidAuthenticationException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (DirectoryPermissionException e) {
            logger.error("DirectoryPermissionException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        }

        // Reached only after one of the exceptions above has been logged, and the caller treats
        // null as failure.
        return null;

    }
}
