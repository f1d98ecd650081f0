/*
 * Serves the POST endpoint behind an admin setup tutorial. A request is first checked for a
 * logged-in admin who did not use basic auth, and then each known action parameter present in the
 * request runs its handler. Handlers store global settings through BelvoLixIDCommonStaticAccessor,
 * change the logged-in admin's own ID, group memberships or 2FA data through the injected
 * BelvoLixIDDataAccessor, test remote ID servers, or fetch shared settings from another instance
 * over HTTP. Handlers report back by writing a JSON object with a "success" flag, plus "errormsg"
 * on failure, and fall back to HTTP 400 when that JSON cannot be built or written.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.crypto.BelvoLixExceptionKey;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTPluginRegistrationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDLoggingHelper;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDTutorialServlet extends HttpServlet
{
    private static final long serialVersionUID = 6842235411471448500L;
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDTutorialServlet.class);
    /**
     * The only instance state. It is set once by the constructor and read by the handlers that
     * look up the current user, the user directory, groups or per-user 2FA data; global settings
     * go through static accessor calls instead.
     */
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Stores the given accessor as it is; doPost calls it first on every request, for the user
     * lookup and the admin check.
     */
    public BelvoLixIDTutorialServlet(final BelvoLixIDDataAccessor dataAccessor)
    {
        this.dataAccessor = dataAccessor;
    }

    /**
     * Only POST requests reach these actions. Authorization runs once per request, and then a
     * chain of independent if statements, not else-if, runs each handler whose parameter is
     * present, in the order written. Each handler writes its own JSON object, so a request with
     * two action parameters gets two objects written one after the other into the same response
     * body.
     */
    @Override
    protected void doPost(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp)
            throws IOException
    {
        // A null user means nobody is logged in; the check below refuses it before any other
        // accessor call receives it.
        final User user = this.dataAccessor.getUserCurrentlyLoggedIn();
        // The mere presence of "belvolix.basicAuth" in the session counts. Its value is never
        // inspected, so a session that logged in with basic auth is refused even for an admin.
        final boolean basicAuthUsed = httpServletRequest.getSession().getAttribute("belvolix.basicAuth") != null;

        // The null test comes first, so isUserAdmin is only ever called with a real user.
        if(user == null || !this.dataAccessor.isUserAdmin(user) || basicAuthUsed)
        {
            // The refusal is an ordinary JSON answer with success=false and no error status set,
            // and no handler runs.
            this.sendJSONAnswer(false, "User not authorized", httpServletResp);
        }
        else
        {
            // Only the presence of an action parameter matters here; its value is never read, and
            // each handler reads its own further parameters.
            if (httpServletRequest.getParameter("activateSynch") != null)
            {
                handleActivateSynch(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("activateSynchWrite") != null)
            {
                handleActivateSynchWrite(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("sameuseractivate") != null)
            {
                handleSameUserActivateRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("getsharedsettings") != null)
            {
                this.getSettingsFromOtherAddOn(httpServletRequest, httpServletResp);
            }

            // serverQuestion runs before server. When both are sent and ownServer is not "true",
            // the question handler first clears the server URL, and handleServerRequest then sets
            // it again if its checks pass.
            if (httpServletRequest.getParameter("serverQuestion") != null)
            {
                handleServerQuestionRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("server") != null)
            {
                handleServerRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("methods") != null)
            {
                handle2FAMethodsRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("extern") != null)
            {
                handleExternRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("autoid") != null)
            {
                handleAutoIDRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("alreadyExisting") != null)
            {
                handleAlreadyExistingRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("sameusernext") != null)
            {
                handleSameUserNextRequest(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("groupQuestion") != null)
            {
                handleGroupQuestionRequest(httpServletRequest, httpServletResp);
            }

            // The five add-admin-to-* actions act on the logged-in admin's own account; no user
            // name is taken from the request.
            if (httpServletRequest.getParameter("add-admin-to-passwordless") != null)
            {
                addAdminToPasswordless(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("add-admin-to-twostep") != null)
            {
                addAdminToTwoStep(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("add-admin-to-mailotp") != null)
            {
                addAdminToMailOTP(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("add-admin-to-totp") != null)
            {
                addAdminToTOTP(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("add-admin-to-fido") != null)
            {
                addAdminToFIDO(httpServletRequest, httpServletResp);
            }

            // The get-data-for-admin, check-admin-* and get-groups-with-options actions answer
            // with data read through the accessor, and none of their handlers calls a save or add
            // method.
            if (httpServletRequest.getParameter("get-data-for-admin") != null)
            {
                getDataForAdminUser(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("check-admin-2fa") != null)
            {
                checkAdminIsIn2FAGroup(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("check-admin-secsignid") != null)
            {
                checkAdminIsInBelvoLixGroup(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("get-groups-with-options") != null)
            {
                this.getGroupsWithOptions(httpServletRequest, httpServletResp);
            }

            // Of the two ID-saving actions, only admin-save-already-id validates the wished ID
            // before writing; admin-save-created-id stores it as received.
            if (httpServletRequest.getParameter("admin-save-already-id") != null)
            {
                this.saveAlreadyIDForAdmin(httpServletRequest, httpServletResp);
            }

            if (httpServletRequest.getParameter("admin-save-created-id") != null)
            {
                this.saveCreatedIDForAdmin(httpServletRequest, httpServletResp);
            }

            // tutDone is tested last, so when it is combined with other actions it marks the
            // tutorial finished after their handlers have run, even if they reported failure.
            if (httpServletRequest.getParameter("tutDone") != null)
            {
                this.saveTutorialDone(httpServletRequest, httpServletResp);
            }
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; a missing parameter or
     * any other text stores false. The answer is always success.
     */
    private void handleActivateSynch(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean synchronizable = Boolean.parseBoolean(httpServletRequest.getParameter("synchronizable"));

        BelvoLixIDCommonStaticAccessor.saveSynchronizable(synchronizable);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Stores its flag separately from the one set by activateSynch, with the same parsing; each
     * action changes only its own setting.
     */
    private void handleActivateSynchWrite(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean synchronizableWrite = Boolean.parseBoolean(httpServletRequest.getParameter("synchronizableWrite"));

        BelvoLixIDCommonStaticAccessor.saveSynchronizableWrite(synchronizableWrite);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Stores the same two settings as handleAlreadyExistingRequest, but reads them from the
     * parameters allowCreate and allowExisting. Both are always written, so an omitted parameter
     * turns its setting off.
     */
    private void handleSameUserActivateRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean enableCreate = Boolean.parseBoolean(httpServletRequest.getParameter("allowCreate"));
        boolean enableExisting = Boolean.parseBoolean(httpServletRequest.getParameter("allowExisting"));

        BelvoLixIDCommonStaticAccessor.saveAllowUserCreate(enableCreate);
        BelvoLixIDCommonStaticAccessor.saveAllowUserExisting(enableExisting);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Imports settings from another instance by posting {"otp": value} as the body to that
     * instance's secsignsharesetting servlet. On HTTP 200 with success=true it stores the received
     * settings and returns the changes as a key map plus five method flags. A rejected OTP, a
     * non-200 status or an unresolvable host each produce a success=false answer with a localized
     * message.
     */
    private void getSettingsFromOtherAddOn(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp) throws IOException
    {
        // The client is created per call and closed with its response. Any exception other than
        // JSONException, UnknownHostException or ClientProtocolException propagates to the caller
        // without a JSON answer being written.
        try (final CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Both parameters are used without checks, and addon-base-url has to be present
            // because endsWith is called on it directly.
            String baseUrl = httpServletRequest.getParameter("addon-base-url");
            String otpFromPara = httpServletRequest.getParameter("otp");

            // Ensures exactly one slash before the servlet path. A base ending in "app" becomes
            // "app/", while "app/" stays unchanged, and the request then goes to
            // "app/plugins/servlet/secsignsharesetting".
            if(!baseUrl.endsWith("/")) baseUrl += "/";

            JSONObject requestObject = new JSONObject();

            // The OTP is forwarded unchanged and is not checked locally; the "success" flag in the
            // other instance's reply decides how it is reported.
            requestObject.put("otp", otpFromPara);

            StringEntity entity = new StringEntity(requestObject.toString());

            HttpPost httpPost = new HttpPost(baseUrl + "plugins/servlet/secsignsharesetting");
            httpPost.setEntity(entity);

            // The response has its own try-with-resources, so it is closed before the client that
            // produced it.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

                // Only exactly 200 counts; any other status, including other 2xx codes, is
                // reported with the URL error text.
                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK) {
                    HttpEntity entityResponse = response.getEntity();

                    // The body must parse as a JSON object; otherwise JSONException is thrown and
                    // handled by the outer catch, which also answers with the URL error text.
                    JSONObject answer = new JSONObject(EntityUtils.toString(entityResponse));

                    logger.debug(BelvoLixIDLoggingHelper.jsonTOString(answer));

                    // getBoolean throws if "success" is missing or cannot be read as a boolean,
                    // and that takes the same outer JSONException path.
                    if (answer.getBoolean("success")) {
                        // The settings are stored before the change map is built and before the
                        // answer is written. A failure after this line still leaves the imported
                        // settings saved while the client receives an error answer.
                        BelvoLixIDCommonStaticAccessor.saveSettingsFromJSON(answer);

                        // The change map is a TreeMap, so its keys come out in sorted order; the
                        // "_keys" array in the answer carries that order.
                        TreeMap<String, String> answerMap = BelvoLixIDCommonStaticAccessor.getChangeMapFromJSON(answer.getJSONObject("settings"));

                        // The whole "settings" object is passed as well, because the helper reads
                        // the "com.belvolix.share.*.enabled" flags from it. Without those keys
                        // getBoolean throws, and the client gets HTTP 400 instead of a JSON
                        // answer.
                        sendJSONAnswerWithMapParameterAndSettings(true, "importedData", answerMap, null, httpServletResp, answer.getJSONObject("settings"));
                    } else {
                        // A reply with success=false from the other instance is reported as a
                        // wrong OTP, and nothing is stored in that case.
                        sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.tutorial.share.error.wrong.otp"), httpServletResp);
                    }
                } else {
                    // Non-200 statuses share the URL error text with unresolvable hosts and JSON
                    // failures, so the message alone does not tell these cases apart.
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.tutorial.share.error.url"), httpServletResp);
                }

            } catch (final UnknownHostException | ClientProtocolException e) {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.tutorial.share.error.url"), httpServletResp);
            }

        } catch (final JSONException e) {
            // Only a fixed text is logged here, without the exception or its message, before the
            // URL error answer is sent.
            logger.error("JSONException on getSettingsFromOtherAddOn");
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.tutorial.share.error.url"), httpServletResp);
        }
    }

    /**
     * Reads no parameters. It clears the first-start flag, then calls saveAuthenticationFixStarted
     * and saveAuthenticationFixed in that order, and always answers success.
     */
    private void saveTutorialDone(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        BelvoLixIDCommonStaticAccessor.saveFirstStart(false);
        BelvoLixIDCommonStaticAccessor.saveAuthenticationFixStarted();
        BelvoLixIDCommonStaticAccessor.saveAuthenticationFixed();

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Links an already existing BelvoLix ID to the admin running the tutorial. Several checks run
     * before anything is written: the characters are validated first, then the ID is checked for
     * being a duplicate in the user directory, and last it is checked for existing on the ID
     * server.
     */
    private void saveAlreadyIDForAdmin(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp) throws IOException
    {
        // doPost only reaches this method for a logged-in admin, and the wished ID is linked to
        // that admin's own account.
        final User user = this.dataAccessor.getUserCurrentlyLoggedIn();
        // The wished ID is not trimmed or normalized; once all checks pass it is stored exactly as
        // sent.
        final String _wishID = httpServletRequest.getParameter("wishID");

        if(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(_wishID)) {
            // The ID appears twice in the message: once as an argument to the localized text and
            // once appended after a space.
            this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.action.illegalcharacters2", _wishID)  + " " + _wishID, httpServletResp);
        }
        else {

            // Element 0 is read as a Boolean duplicate flag, and element 1 as a String that is
            // passed into the duplicate message.
            Object[] result;

            try {
                // The admin's directory ID and own user key are passed along with the wished ID;
                // any exception from this line, checked or not, is caught below.
                result = this.dataAccessor.checkDuplicatesWithUserKey(_wishID, user.getDirectoryId(), this.dataAccessor.getUserKeyForUsername(user.getName()));
            } catch (Exception e) {
                // A failed duplicate check stops the request before the ID server is contacted;
                // the error is answered first and logged afterwards.
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch"), httpServletResp);
                logger.error(e.getLocalizedMessage() + "on checkDuplicates");
                logger.error(e.getMessage(), e);
                return;
            }

            // true means the ID is already taken in the directory. The answer names the ID and the
            // value from element 1, and nothing is written.
            if ((Boolean) result[0]) {
                this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.action.duplicate2", _wishID, (String) result[1]) + " " + _wishID, httpServletResp);
            } else {
                try {
                    // The ID server is asked only after the local duplicate check passes, so a
                    // taken ID never causes a remote request; false means the ID does not exist
                    // there.
                    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(_wishID)) {
                        this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.secsignid.notexisting") + " " + _wishID, httpServletResp);
                        return;
                    }
                } catch (IOException e) {
                    // An IOException is reported as the server being unreachable, separately from
                    // the REST error answered below; both stop before anything is written.
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.server.notreached"), httpServletResp);
                    logger.error(e.getMessage(), e);
                    return;
                } catch (BelvoLixIDRESTException e) {
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest"), httpServletResp);
                    logger.error("BelvoLixIDRESTException on checkBelvoLixID: " + e.getMessage());
                    logger.error(e.getMessage(), e);
                    return;
                }

                // The key is looked up a second time here, outside any try block, so an exception
                // from this lookup is not turned into a JSON answer.
                String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());

                try {
                    // Writes run in a fixed order: store the ID, add an audit entry with the
                    // client address, send the optional mails, then reset the activated 2FA
                    // settings. A failure in any step skips the rest and answers with the writing
                    // error, but earlier steps stay done. For example, a failing mail leaves the
                    // stored ID and the audit entry in place.
                    this.dataAccessor.saveBelvoLixIDForUserKey(userKey, user.getDirectoryId(), _wishID);
                    this.dataAccessor.logChangeBelvoLixIDToAuditLog(userKey, user.getDirectoryId(), _wishID, httpServletRequest.getRemoteAddr());

                    // The mail gets both the changed account and the acting account; here both are
                    // the same logged-in admin.
                    if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                        this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), _wishID);
                    }
                    if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                        // The inform group is mailed only when admin notification is on and the
                        // user's group mapping keys mark the user as observed.
                        if (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), _wishID);
                        }
                    }

                    // Replaces the stored activated settings for this account with a freshly
                    // constructed BelvoLixID2FAActivatedSettings object.
                    this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                } catch (Exception e) {
                    this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.tutorial.qrshow.admin.error.writing"), httpServletResp);
                    logger.error(e.getMessage(), e);
                    return;
                }

                // Success is sent only after every write step has returned.
                this.sendJSONAnswer(true, null, httpServletResp);
            }
        }
    }

    /**
     * Runs the same write sequence as saveAlreadyIDForAdmin but skips the character, duplicate and
     * ID-server checks, so the wished ID is stored exactly as received.
     */
    private void saveCreatedIDForAdmin(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp) throws IOException
    {
        final User user = this.dataAccessor.getUserCurrentlyLoggedIn();
        final String _wishID = httpServletRequest.getParameter("wishID");
        // This lookup happens before the try block, so an exception from it is not turned into a
        // JSON answer.
        String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());

        try {
            this.dataAccessor.saveBelvoLixIDForUserKey(userKey, user.getDirectoryId(), _wishID);
            this.dataAccessor.logChangeBelvoLixIDToAuditLog(userKey, user.getDirectoryId(), _wishID, httpServletRequest.getRemoteAddr());

            if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), _wishID);
            }
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                if (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                    this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), _wishID);
            }

            // As in saveAlreadyIDForAdmin, a failure at this step comes after the ID, the audit
            // entry and the mails were already handled, and those stay done.
            this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
        } catch (Exception ex) {
            this.sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.tutorial.qrshow.admin.error.writing"), httpServletResp);
            logger.error(ex.getMessage(), ex);
            return;
        }

        this.sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Lists every group mapping with its activated methods. Each mapping's settings are reduced to
     * getActivatedAsString and sent under "mappings", keyed like the accessor's map.
     */
    private void getGroupsWithOptions(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        // Starts empty so that a failed lookup still produces an answer: when one of the caught
        // exceptions occurs, the client gets {"success":true,"mappings":{}}.
        HashMap<String, BelvoLixID2FASettings> mappings = new HashMap<String, BelvoLixID2FASettings>();

        try
        {
            mappings = this.dataAccessor.getGroupMappingsWithOptions();
        }
        catch (OperationFailedException e1)
        {
            // Each of the three caught exceptions is only logged with its stack trace. No error
            // answer is sent, and the method goes on with the empty map.
            logger.error("OperationFailedException on getGroupsWithOptions on TutorialServlet");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
        }
        catch (InvalidAuthenticationException e1)
        {
            logger.error("OperationFailedException on getGroupsWithOptions on TutorialServlet");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
        }
        catch (ApplicationPermissionException e1)
        {
            logger.error("OperationFailedException on getGroupsWithOptions on TutorialServlet");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e1));
        }

        // A plain map of strings, which org.json writes as a nested object from mapping key to
        // activated-methods text.
        HashMap<String, String> toSend = new HashMap<String, String>();

        Set<Map.Entry<String, BelvoLixID2FASettings>> entries = mappings.entrySet();

        for(Map.Entry<String, BelvoLixID2FASettings> entry: entries)
        {
            toSend.put(entry.getKey(), entry.getValue().getActivatedAsString());
        }

        JSONObject answerObject = new JSONObject();

        try
        {
            answerObject.put("success", true);
            answerObject.put("mappings", toSend);

            // Written directly instead of through sendJSONAnswer, because the answer carries the
            // extra "mappings" field.
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
        }
        catch (Exception e)
        {
            logger.error("Exception on success msg with reason: " + e.getMessage(), e);
            // A failure while building or writing the answer becomes HTTP 400 carrying the
            // exception message.
            httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * On success, "isInBelvoLixGroups" always carries the check result. success=false is returned
     * only when one of the four listed exceptions is thrown.
     */
    private void checkAdminIsInBelvoLixGroup(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            // Both branches send success=true; they differ only in the boolean value of
            // "isInBelvoLixGroups".
            if(this.dataAccessor.checkLoggedinAdminIsInBelvoLixGroup())
            {
                sendJSONAnswerWithBooleanParameter(true, "isInBelvoLixGroups", true, null, httpServletResp);
            }
            else
            {
                sendJSONAnswerWithBooleanParameter(true, "isInBelvoLixGroups", false, null, httpServletResp);
            }
        }
        catch (OperationFailedException e)
        {
            sendJSONAnswer(false, "OperationFailedException on checking admin in BelvoLix group: " + e.getMessage(), httpServletResp);
        }
        catch (ApplicationPermissionException e)
        {
            sendJSONAnswer(false, "ApplicationPermissionException on checking admin in BelvoLix group: "  + e.getMessage(), httpServletResp);
        }
        catch (InvalidAuthenticationException e)
        {
            sendJSONAnswer(false, "InvalidAuthenticationException on checking admin in BelvoLix group: "  + e.getMessage(), httpServletResp);
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on checking admin in BelvoLix group: " + e.getMessage(), httpServletResp);
        }

    }

    /**
     * Same shape as checkAdminIsInBelvoLixGroup, but for the 2FA groups. success=true carries
     * "isIn2FaGroups", and each of the four caught exception types becomes success=false with the
     * exception name and message in errormsg.
     */
    private void checkAdminIsIn2FAGroup(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            if(this.dataAccessor.checkLoggedinAdminIsIn2FAGroup())
            {
                sendJSONAnswerWithBooleanParameter(true, "isIn2FaGroups", true, null, httpServletResp);
            }
            else
            {
                sendJSONAnswerWithBooleanParameter(true, "isIn2FaGroups", false, null, httpServletResp);
            }
        }
        catch (OperationFailedException e)
        {
            sendJSONAnswer(false, "OperationFailedException on checking admin in 2FA group: " + e.getMessage(), httpServletResp);
        }
        catch (ApplicationPermissionException e)
        {
            sendJSONAnswer(false, "ApplicationPermissionException on checking admin in 2FA group: "  + e.getMessage(), httpServletResp);
        }
        catch (InvalidAuthenticationException e)
        {
            sendJSONAnswer(false, "InvalidAuthenticationException on checking admin in 2FA group: "  + e.getMessage(), httpServletResp);
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on checking admin in 2FA group: " + e.getMessage(), httpServletResp);
        }
    }

    /**
     * Reports which login methods the admin's stored 2FA settings allow, as six booleans plus a
     * short form of the settings. A flag is true only when its stored value equals AuthIsAllowed.
     */
    private void getDataForAdminUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            // The user lookup and the settings read sit in the outer try, whose catches answer
            // with success=false; the inner try covers only building and writing the answer.
            final User user = this.dataAccessor.getUserCurrentlyLoggedIn();

            String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());

            BelvoLixID2FASettings settingsForAdmin = this.dataAccessor.get2FASettingsFromUserKey(userKey, user.getDirectoryId());

            // Each getter's value has equals called on it, so none of the six may be null. For
            // example, any stored value other than AuthIsAllowed sends false for that flag.
            boolean pwdAllowed = settingsForAdmin.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);

            boolean passwordlessAllowed = settingsForAdmin.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
            boolean twoStepAllowed = settingsForAdmin.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);

            boolean totpAllowed = settingsForAdmin.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
            boolean mailOTPAllowed = settingsForAdmin.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
            boolean fidoAllowed = settingsForAdmin.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);

            JSONObject answerObject = new JSONObject();

            try
            {
                answerObject.put("success", true);
                answerObject.put("ispwdallowed", pwdAllowed);
                answerObject.put("ispwdless", passwordlessAllowed);
                answerObject.put("istwostep", twoStepAllowed);
                answerObject.put("ismailotp", mailOTPAllowed);
                answerObject.put("istotp", totpAllowed);
                answerObject.put("isfido", fidoAllowed);

                // The short form comes from BelvoLixIDMappingUtils and is sent alongside the six
                // flags under "settingsForAdmin".
                answerObject.put("settingsForAdmin", BelvoLixIDMappingUtils.getShortFormOf2FAMethods(settingsForAdmin));

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }
            catch (Exception e)
            {
                logger.error("Exception on success msg '" + e + "' with reason: " + e.getMessage(), e);
                // Errors while building or writing the answer become HTTP 400, not a JSON answer.
                httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }

        }
        catch (OperationFailedException e)
        {
            // These catches only see exceptions from the lookups at the top, since the inner try
            // handles everything from answer building on.
            sendJSONAnswer(false, "OperationFailedException on checking data for admin: " + e.getMessage(), httpServletResp);
        }
        catch (ApplicationPermissionException e)
        {
            sendJSONAnswer(false, "ApplicationPermissionException on checking data for admin: "  + e.getMessage(), httpServletResp);
        }
        catch (InvalidAuthenticationException e)
        {
            sendJSONAnswer(false, "InvalidAuthenticationException on checking data for admin: "  + e.getMessage(), httpServletResp);
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on checking data for admin: " + e.getMessage(), httpServletResp);
        }
    }

    /**
     * Adds the logged-in admin to the passwordless group through the accessor. Each of six
     * exception types becomes success=false with its name and message, and other exceptions
     * propagate.
     */
    private void addAdminToPasswordless(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            final User user = this.dataAccessor.getUserCurrentlyLoggedIn();

            // The user key is resolved from the user name first, then passed together with the
            // directory ID.
            this.dataAccessor.addUserToPasswordless(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
        }
        catch (UserNotFoundException e)
        {
            sendJSONAnswer(false, "UserNotFoundException on adding admin to passwordless group: " + e.getMessage(), httpServletResp);
            // Returning here keeps the success answer at the end from being written after the
            // error answer, which would put two JSON objects into the response.
            return;
        }
        catch (GroupNotFoundException e)
        {
            sendJSONAnswer(false, "GroupNotFoundException on adding admin to passwordless group: "  + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryPermissionException e)
        {
            sendJSONAnswer(false, "DirectoryPermissionException on adding admin to passwordless group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to passwordless group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (OperationFailedException e)
        {
            sendJSONAnswer(false, "OperationFailedException on adding admin to passwordless group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (ReadOnlyGroupException e)
        {
            sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to passwordless group: " + e.getMessage(), httpServletResp);
            return;
        }

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Same structure as addAdminToPasswordless, but calling addUserToTwoStep; the error texts name
     * the twostep group.
     */
    private void addAdminToTwoStep(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            final User user = this.dataAccessor.getUserCurrentlyLoggedIn();

            this.dataAccessor.addUserToTwoStep(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
        }
        catch (UserNotFoundException e)
        {
            sendJSONAnswer(false, "UserNotFoundException on adding admin to twostep group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (GroupNotFoundException e)
        {
            sendJSONAnswer(false, "GroupNotFoundException on adding admin to twostep group: "  + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryPermissionException e)
        {
            sendJSONAnswer(false, "DirectoryPermissionException on adding admin to twostep group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to twostep group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (OperationFailedException e)
        {
            sendJSONAnswer(false, "OperationFailedException on adding admin to twostep group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (ReadOnlyGroupException e)
        {
            sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to twostep group: " + e.getMessage(), httpServletResp);
            return;
        }

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Same structure as addAdminToPasswordless, but calling addUserToMailOTP; the error texts name
     * the mailotp group.
     */
    private void addAdminToMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            final User user = this.dataAccessor.getUserCurrentlyLoggedIn();

            this.dataAccessor.addUserToMailOTP(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
        }
        catch (UserNotFoundException e)
        {
            sendJSONAnswer(false, "UserNotFoundException on adding admin to mailotp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (GroupNotFoundException e)
        {
            sendJSONAnswer(false, "GroupNotFoundException on adding admin to mailotp group: "  + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryPermissionException e)
        {
            sendJSONAnswer(false, "DirectoryPermissionException on adding admin to mailotp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to mailotp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (OperationFailedException e)
        {
            sendJSONAnswer(false, "OperationFailedException on adding admin to mailotp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (ReadOnlyGroupException e)
        {
            sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to mailotp group: " + e.getMessage(), httpServletResp);
            return;
        }

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Same structure as addAdminToPasswordless, but calling addUserToTOTP; the error texts name
     * the totp group.
     */
    private void addAdminToTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            final User user = this.dataAccessor.getUserCurrentlyLoggedIn();

            this.dataAccessor.addUserToTOTP(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
        }
        catch (UserNotFoundException e)
        {
            sendJSONAnswer(false, "UserNotFoundException on adding admin to totp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (GroupNotFoundException e)
        {
            sendJSONAnswer(false, "GroupNotFoundException on adding admin to totp group: "  + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryPermissionException e)
        {
            sendJSONAnswer(false, "DirectoryPermissionException on adding admin to totp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to totp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (OperationFailedException e)
        {
            sendJSONAnswer(false, "OperationFailedException on adding admin to totp group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (ReadOnlyGroupException e)
        {
            sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to totp group: " + e.getMessage(), httpServletResp);
            return;
        }

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Same structure as addAdminToPasswordless, but calling addUserToFIDO; the error texts name
     * the fido group.
     */
    private void addAdminToFIDO(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        try
        {
            final User user = this.dataAccessor.getUserCurrentlyLoggedIn();

            this.dataAccessor.addUserToFIDO(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
        }
        catch (UserNotFoundException e)
        {
            sendJSONAnswer(false, "UserNotFoundException on adding admin to fido group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (GroupNotFoundException e)
        {
            sendJSONAnswer(false, "GroupNotFoundException on adding admin to fido group: "  + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryPermissionException e)
        {
            sendJSONAnswer(false, "DirectoryPermissionException on adding admin to fido group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (DirectoryNotFoundException e)
        {
            sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to fido group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (OperationFailedException e)
        {
            sendJSONAnswer(false, "OperationFailedException on adding admin to fido group: " + e.getMessage(), httpServletResp);
            return;
        }
        catch (ReadOnlyGroupException e)
        {
            sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to fido group: " + e.getMessage(), httpServletResp);
            return;
        }

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * With createGroups="true" the groups are created first and the groups-created flag is set
     * only after that succeeds. Any other value just stores false, and no group is created or
     * removed.
     */
    private void handleGroupQuestionRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean createGroups = Boolean.parseBoolean(httpServletRequest.getParameter("createGroups"));

        if (createGroups)
        {
            try
            {
                this.dataAccessor.createGroupsWithSettings();
                // Stored after creation, so when creation throws, the flag keeps its previous
                // value and the client gets the exception text.
                BelvoLixIDCommonStaticAccessor.saveGroupsCreated(true);
            }
            catch (InvalidGroupException e)
            {
                // Each of the seven exception types is answered with its name and message, and the
                // return skips the success answer at the end.
                sendJSONAnswer(false, "InvalidGroupException on creating groups: " + e.getMessage(), httpServletResp);
                return;
            }
            catch (DirectoryPermissionException e)
            {
                sendJSONAnswer(false, "DirectoryPermissionException on creating groups: " + e.getMessage(), httpServletResp);
                return;
            }
            catch (DirectoryNotFoundException e)
            {
                sendJSONAnswer(false, "DirectoryNotFoundException on creating groups: " + e.getMessage(), httpServletResp);
                return;
            }
            catch (OperationFailedException e)
            {
                sendJSONAnswer(false, "OperationFailedException on creating groups: " + e.getMessage(), httpServletResp);
                return;
            }
            catch (GroupNotFoundException e)
            {
                sendJSONAnswer(false, "GroupNotFoundException on creating groups: " + e.getMessage(), httpServletResp);
                return;
            }
            catch (ApplicationPermissionException e)
            {
                sendJSONAnswer(false, "ApplicationPermissionException on creating groups: " + e.getMessage(), httpServletResp);
                return;
            }
            catch (InvalidAuthenticationException e)
            {
                sendJSONAnswer(false, "InvalidAuthenticationException on creating groups: " + e.getMessage(), httpServletResp);
                return;
            }
        }
        else
        {
            BelvoLixIDCommonStaticAccessor.saveGroupsCreated(false);
        }

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Validates the pattern only when fillPattern is "true", then stores all four autofill flags;
     * a rejected pattern leaves all four flags unchanged.
     */
    private void handleAutoIDRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean fillUsername = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsername"));
        boolean fillUsernameCompany = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsernameCompany"));
        boolean fillMail = Boolean.parseBoolean(httpServletRequest.getParameter("fillMail"));
        boolean fillPattern = Boolean.parseBoolean(httpServletRequest.getParameter("fillPattern"));

        if (fillPattern)
        {
            String pattern = httpServletRequest.getParameter("pattern");

            // The pattern must be non-empty and contain at least one of %username%, %displayname%,
            // %mail% or %index%. For example, "%username%-x" passes and "abc" fails; text around
            // the placeholder is not checked.
            if (pattern == null || pattern.equals("") || !(pattern.contains("%username%") || pattern.contains("%displayname%") || pattern.contains("%mail%") || pattern.contains("%index%")))
            {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.users.pattern.illegal"), httpServletResp);
                return;
            }
        }

        // Reached only after validation, so either all four flags are written or none is.
        BelvoLixIDCommonStaticAccessor.saveAutoFillUsername(fillUsername);
        BelvoLixIDCommonStaticAccessor.saveAutoFillUsernameCompany(fillUsernameCompany);
        BelvoLixIDCommonStaticAccessor.saveAutoFillMail(fillMail);
        BelvoLixIDCommonStaticAccessor.saveAutoFillPattern(fillPattern);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Writes the same two settings as handleSameUserActivateRequest, from the parameters
     * allowUserCreate and allowUserExisting; an omitted parameter stores false.
     */
    private void handleAlreadyExistingRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean allowUserCreate = Boolean.parseBoolean(httpServletRequest.getParameter("allowUserCreate"));
        boolean allowUserExisting = Boolean.parseBoolean(httpServletRequest.getParameter("allowUserExisting"));

        BelvoLixIDCommonStaticAccessor.saveAllowUserCreate(allowUserCreate);
        BelvoLixIDCommonStaticAccessor.saveAllowUserExisting(allowUserExisting);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Repeats handleAutoIDRequest with the same parameters, pattern check and saved flags, under
     * the sameusernext action name.
     */
    private void handleSameUserNextRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean fillUsername = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsername"));
        boolean fillUsernameCompany = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsernameCompany"));
        boolean fillMail = Boolean.parseBoolean(httpServletRequest.getParameter("fillMail"));
        boolean fillPattern = Boolean.parseBoolean(httpServletRequest.getParameter("fillPattern"));

        if (fillPattern)
        {
            String pattern = httpServletRequest.getParameter("pattern");

            if (pattern == null || pattern.equals("") || !(pattern.contains("%username%") || pattern.contains("%displayname%") || pattern.contains("%mail%") || pattern.contains("%index%")))
            {
                sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.users.pattern.illegal"), httpServletResp);
                return;
            }
        }

        BelvoLixIDCommonStaticAccessor.saveAutoFillUsername(fillUsername);
        BelvoLixIDCommonStaticAccessor.saveAutoFillUsernameCompany(fillUsernameCompany);
        BelvoLixIDCommonStaticAccessor.saveAutoFillMail(fillMail);
        BelvoLixIDCommonStaticAccessor.saveAutoFillPattern(fillPattern);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Both flags are always written; an omitted parameter stores false for that disable flag.
     */
    private void handleExternRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean disableBasicAuth = Boolean.parseBoolean(httpServletRequest.getParameter("disableBasicAuth"));
        boolean disableAccessToken = Boolean.parseBoolean(httpServletRequest.getParameter("disableAccessToken"));

        BelvoLixIDCommonStaticAccessor.saveDisableAccessToken(disableAccessToken);
        BelvoLixIDCommonStaticAccessor.saveDisableBasicAuth(disableBasicAuth);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Stores the five method flags, but only when at least one of them is "true".
     */
    private void handle2FAMethodsRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        boolean passwordless = Boolean.parseBoolean(httpServletRequest.getParameter("passwordless"));
        boolean belvolix = Boolean.parseBoolean(httpServletRequest.getParameter("belvolix"));
        boolean fido = Boolean.parseBoolean(httpServletRequest.getParameter("fido"));
        boolean totp = Boolean.parseBoolean(httpServletRequest.getParameter("totp"));
        boolean mailotp = Boolean.parseBoolean(httpServletRequest.getParameter("mailotp"));

        // With every flag absent or not "true", the answer is an error and nothing is saved. With
        // passwordless and totp set to "true" and the rest absent, true is saved for those two and
        // false for the other three.
        if (!passwordless && !belvolix && !fido && !totp && !mailotp)
        {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.auth.no"), httpServletResp);
            return;
        }

        BelvoLixIDCommonStaticAccessor.savePasswordlessEnabled(passwordless);
        BelvoLixIDCommonStaticAccessor.saveBelvoLixEnabled(belvolix);
        BelvoLixIDCommonStaticAccessor.saveFIDOEnabled(fido);
        BelvoLixIDCommonStaticAccessor.saveTOTPEnabled(totp);
        BelvoLixIDCommonStaticAccessor.saveMailOTPEnabled(mailotp);

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Saves the company and service names, then handles the choice of server. When ownServer is
     * not "true", the server URL and the fallback URL are cleared, fallback is switched on, and
     * the plugin is registered once to obtain a pin account.
     */
    private void handleServerQuestionRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {
        String serviceName = httpServletRequest.getParameter("serviceName");
        String companyName = httpServletRequest.getParameter("companyName");

        // The company name is checked before the service name, so when both are empty the answer
        // names only the company. Both parameters must be present, since equals is called on them.
        if (companyName.equals(""))
        {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.companyname.error"), httpServletResp);
            return;
        }
        if (serviceName.equals(""))
        {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.servicename.error"), httpServletResp);
            return;
        }

        // Saved before the registration below, so a failed registration still leaves the names and
        // the cleared URLs stored.
        BelvoLixIDCommonStaticAccessor.saveCompanyName(companyName);
        BelvoLixIDCommonStaticAccessor.saveServiceName(serviceName);

        String ownServerString = httpServletRequest.getParameter("ownServer");

        boolean ownServer = Boolean.parseBoolean(ownServerString);

        // With ownServer "true" nothing else is changed here; the server URLs are set by the
        // separate server action.
        if (!ownServer)
        {
            BelvoLixIDCommonStaticAccessor.saveServerUrl("");
            BelvoLixIDCommonStaticAccessor.saveUseFallback(true);
            BelvoLixIDCommonStaticAccessor.saveFallbackServerUrl("");

            // Registration runs only when no pin account is stored yet, so repeating this step
            // does not register again.
            if (!BelvoLixIDCommonStaticAccessor.hasPluginPinAccount())
            {
                //register plugin
                try
                {

                    BelvoLixIDRESTPluginRegistrationResponse pluginRegisterResponse = BelvoLixIDServerRESTConnector.registerPlugin();

                    // Stores the returned account name and password as a two-element array, name
                    // first, which is the same form handleServerRequest uses for an own pin
                    // account.
                    BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] {pluginRegisterResponse.getAccountName(), pluginRegisterResponse.getPassword()});
                }
                catch (BelvoLixIDRESTException e)
                {
                    logger.error(e.getMessage(), e);
                    // The exception message is sent to the client as it is, not as a localized
                    // text.
                    sendJSONAnswer(false, e.getMessage(), httpServletResp);
                    return;
                }
                catch (BelvoLixExceptionKey e)
                {
                    logger.error(e.getMessage(), e);
                    sendJSONAnswer(false, e.getMessage(), httpServletResp);
                    return;
                }

            }
        }

        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Checks the main URL, then the fallback URL if requested, then stores or deletes the own pin
     * account, and only then saves the URLs. Any failure before the final saves leaves the stored
     * URLs unchanged.
     */
    private void handleServerRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException
    {

        String fallbackServerURL = "";
        String[] pinAccount = null;

        String serverURL = httpServletRequest.getParameter("serverURL");

        if (!serverURL.contains("http://") && !serverURL.contains("https://"))
        {
            // The URL is appended to the localized text with no separator.
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.server.notreached.http") + serverURL, httpServletResp);
            logger.debug("https/https missing at server url");
            return;
        }

        logger.debug("Testing main Server URL: " + serverURL);

        boolean mainServerTest = false;

        try
        {
            // A false result means the server did not pass the test, and a REST exception gets its
            // own message. Both stop the request before the fallback is looked at.
            mainServerTest = BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl(serverURL);
        }
        catch (BelvoLixIDRESTException e)
        {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest") + " " + serverURL, httpServletResp);
            logger.error("BelvoLixIDRESTException on check main id server (" + serverURL + ") : " + e.getMessage());
            return;
        }

        if (!mainServerTest)
        {
            sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.server.notreached") + serverURL, httpServletResp);
            logger.error("serverUrl wrong");
            return;
        }
        else
        {
            //test fallback server
            String useFallbackString = httpServletRequest.getParameter("useFallback");

            // The fallback URL is read and tested only when useFallback is "true"; otherwise it
            // stays "" and is never saved.
            boolean useFallback = Boolean.parseBoolean(useFallbackString);

            if (useFallback)
            {
                fallbackServerURL = httpServletRequest.getParameter("fallbackServerURL");

                // The fallback URL follows the same scheme and reachability rules as the main URL.
                if (!fallbackServerURL.contains("http://") && !fallbackServerURL.contains("https://"))
                {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.server.notreached.http") + fallbackServerURL, httpServletResp);
                    logger.debug("https/https missing at fallback server url");
                    return;
                }

                logger.debug("Testing fallback Server URL: " + fallbackServerURL);

                try
                {
                    boolean testFallbackUrl = BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl(fallbackServerURL);

                    if (!testFallbackUrl)
                    {
                        sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.server.notreached") + fallbackServerURL, httpServletResp);
                        logger.debug("serverUrl wrong");
                        return;
                    }


                }
                catch (BelvoLixIDRESTException e)
                {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest") + fallbackServerURL, httpServletResp);
                    logger.error("BelvoLixIDRESTException on check fallback id server (" + fallbackServerURL + ") : " + e.getMessage());
                    return;
                }

            }

            //test pin account
            String ownPinAccountString = httpServletRequest.getParameter("ownPinAccount");

            // With ownPinAccount "true" the given account is stored; otherwise the stored pin
            // account is deleted.
            boolean ownPinAccount = Boolean.parseBoolean(ownPinAccountString);

            if (ownPinAccount)
            {
                String pinAccountUser = httpServletRequest.getParameter("pinAccountUser");
                String pinAccountPassword = httpServletRequest.getParameter("pinAccountPassword");

                // The array is built before the two emptiness checks but stored only after both
                // pass, with the name first and the password second.
                pinAccount = new String[] {pinAccountUser, pinAccountPassword};

                // Both fields must be present and non-empty, and the name is checked first.
                if (pinAccountUser.equals(""))
                {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.ownpin.name"), httpServletResp);
                    return;
                }
                if (pinAccountPassword.equals(""))
                {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.ownpin.password"), httpServletResp);
                    return;
                }

                try
                {
                    // Any exception from storing the account is answered with the save error,
                    // before the URLs are saved.
                    BelvoLixIDCommonStaticAccessor.savePinAccount(pinAccount);
                }
                catch (Exception e)
                {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.ownpin.save"), httpServletResp);
                    logger.error(e.getClass().getName() + " on saving PinAccount " + e.getMessage(), e);
                    return;
                }

            }
            else
            {
                try
                {
                    // Deletion failures use the same save-error text and also stop the request
                    // before the URLs are saved.
                    BelvoLixIDCommonStaticAccessor.deletePinAccount();
                }
                catch (Exception e)
                {
                    sendJSONAnswer(false, BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.ownpin.save"), httpServletResp);
                    logger.error(e.getClass().getName() + " on deleting PinAccount " + e.getMessage(), e);
                    return;
                }
            }

            //saving
            BelvoLixIDCommonStaticAccessor.saveServerUrl(serverURL);
            // The fallback flag is always stored, but the fallback URL only when the flag is true.
            // With false, a previously stored fallback URL stays as it was.
            BelvoLixIDCommonStaticAccessor.saveUseFallback(useFallback);

            if (useFallback)
            {
                BelvoLixIDCommonStaticAccessor.saveFallbackServerUrl(fallbackServerURL);
            }
        }

        // Reached only after the main URL test and every optional step have passed.
        sendJSONAnswer(true, null, httpServletResp);
    }

    /**
     * Builds {"success":true} when success is set, using errormsg only in the log, and
     * {"success":false,"errormsg":...} otherwise. If building or writing fails, the answer becomes
     * HTTP 400 with the exception message.
     */
    private void sendJSONAnswer(boolean success, String errormsg, HttpServletResponse httpServletResp) throws IOException
    {
        JSONObject answerObject = new JSONObject();

        if (success)
        {
            try
            {
                answerObject.put("success", true);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }
            catch (Exception e)
            {
                logger.error("Exception on success msg '" + errormsg + "' with reason: " + e.getMessage(), e);
                httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }
        }
        else
        {
            try
            {
                answerObject.put("success", false);
                answerObject.put("errormsg", errormsg);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }
            catch (Exception e)
            {
                logger.error("Exception on error msg '" + errormsg + "' with reason: " + e.getMessage(), e);
                httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }
        }
    }

    /**
     * Works like sendJSONAnswer, with one extra boolean under parameterKey added only to success
     * answers; the callers shown pass success true and errormsg null.
     */
    private void sendJSONAnswerWithBooleanParameter(boolean success, String parameterKey, boolean paramaterValue, String errormsg, HttpServletResponse httpServletResp) throws IOException
    {
        JSONObject answerObject = new JSONObject();

        if (success)
        {
            try
            {
                answerObject.put("success", true);
                answerObject.put(parameterKey, paramaterValue);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }
            catch (Exception e)
            {
                logger.error("Exception on success msg '" + errormsg + "' with reason: " + e.getMessage(), e);
                httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }
        }
        else
        {
            try
            {
                answerObject.put("success", false);
                answerObject.put("errormsg", errormsg);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }
            catch (Exception e)
            {
                logger.error("Exception on error msg '" + errormsg + "' with reason: " + e.getMessage(), e);
                httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }
        }
    }

    /**
     * Success answers carry the five enabled flags read from the given settings object, the map
     * under parameterKey, and its keys as an array under parameterKey plus "_keys". With
     * "importedData" and a map {a=1, b=2}, the answer holds "importedData_keys":["a","b"] and
     * "importedData":{"a":"1","b":"2"}.
     */
    private void sendJSONAnswerWithMapParameterAndSettings(boolean success, String parameterKey, TreeMap<String, String> paramaterValue, String errormsg, HttpServletResponse httpServletResp, JSONObject answer) throws IOException
    {
        JSONObject answerObject = new JSONObject();

        if (success)
        {
            try
            {
                // Each flag is copied as read, true or false, under a shorter key such as
                // "passwordlessEnabled".
                if(answer.getBoolean("com.belvolix.share.passwordless.enabled")) answerObject.put("passwordlessEnabled", true);
                else answerObject.put("passwordlessEnabled", false);

                if(answer.getBoolean("com.belvolix.share.belvolix.enabled")) answerObject.put("belvolixEnabled", true);
                else answerObject.put("belvolixEnabled", false);

                if(answer.getBoolean("com.belvolix.share.fido.enabled")) answerObject.put("fidoEnabled", true);
                else answerObject.put("fidoEnabled", false);

                if(answer.getBoolean("com.belvolix.share.totp.enabled")) answerObject.put("totpEnabled", true);
                else answerObject.put("totpEnabled", false);

                if(answer.getBoolean("com.belvolix.share.mailotp.enabled")) answerObject.put("mailotpEnabled", true);
                else answerObject.put("mailotpEnabled", false);

                answerObject.put("success", true);
                // A JSON object has no defined key order, so this separate array keeps the
                // TreeMap's sorted key order for the client.
                answerObject.put(parameterKey + "_keys", paramaterValue.keySet().toArray());
                answerObject.put(parameterKey, paramaterValue);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }
            catch (Exception e)
            {
                logger.error("Exception on success msg '" + errormsg + "' with reason: " + e.getMessage(), e);
                httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }
        }
        else
        {
            // The failure branch writes errormsg just as sendJSONAnswer does and ignores both the
            // map and the settings object.
            try
            {
                answerObject.put("success", false);
                answerObject.put("errormsg", errormsg);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }
            catch (Exception e)
            {
                logger.error("Exception on error msg '" + errormsg + "' with reason: " + e.getMessage(), e);
                httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            }
        }
    }
}
