/*
 * Wraps each call to the ID server in a static method that builds a JSON body and an encoded path.
 * Most methods then go through call: request sends to the configured server, and to the fallback
 * server if that one could not be reached and fallback is on; read turns the answer into a JSON
 * object or an exception; parse maps that object onto a response type. send adds a basic-auth
 * header from the stored PIN account and uses one HTTP client, created lazily and shared by all
 * calls. URLs and credentials are read from the settings on every call.
 */
package com.belvolix.atlassian.common.rest;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Calls the BelvoLix ID server (URL from the settings, the fallback URL when that fails) with the
 * PIN account. Every method is static; settings are read per call.
 */
@Component
public class BelvoLixIDServerRESTConnector
{
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDServerRESTConnector.class);

    /**
     * Shared by every call and created on first use by client(), so its timeouts are fixed at that
     * moment.
     */
    private static CloseableHttpClient httpClient;

    /**
     * Checks one given URL, with no fallback and without throwing when the server is down. send
     * reports an unreachable server as a failed response, and the exception read raises for a
     * non-JSON or non-2xx answer is caught. So only a 2xx JSON answer with status "ok" gives true.
     * A malformed URL still throws from send.
     */
    public static boolean testBelvoLixIDServerUrl(String serverUrl) throws BelvoLixIDRESTException
    {
	BelvoLixIDRESTResponse response = send(serverUrl, "GET", "/ping", null);
	try
	{
	    return response.getSuccess() && "ok".equals(read(response).optString("status"));
	}
	catch (BelvoLixIDRESTException e)
	{
	    return false;
	}
    }

    /**
     * Sends the service name and company name from the settings. The account name and password in
     * the answer are required fields of the response type.
     */
    public static BelvoLixIDRESTPluginRegistrationResponse registerPlugin() throws BelvoLixIDRESTException
    {
	JSONObject body = new JSONObject().put("serviceName", BelvoLixIDCommonStaticAccessor.getServiceName())
		.put("companyName", BelvoLixIDCommonStaticAccessor.getCompanyName());
	return call("POST", "/plugins", body, BelvoLixIDRESTPluginRegistrationResponse::new);
    }

    public static void updatePluginRegistration(String macAddress, String userId, String pluginName, String baseUrl) throws BelvoLixIDRESTException
    {
	JSONObject body = new JSONObject().put("macAddress", macAddress).put("userId", userId).put("pluginName", pluginName).put("baseUrl", baseUrl);
	// The path names the stored PIN account. If none is stored, segment throws its "No BelvoLix ID
	// given." exception before any request is sent.
	call("PUT", "/plugins/" + segment(BelvoLixIDCommonStaticAccessor.getPluginPinAccountName()), body, json -> null);
    }

    public static boolean checkBelvoLixID(String id) throws BelvoLixIDRESTException
    {
	// A null or empty ID gives false without a request, whereas the other ID methods throw from
	// segment.
	if (id == null || id.isEmpty())
	    return false;
	return call("GET", ids(id), null, json -> json.getBoolean("exists"));
    }

    public static BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixID(String id, String email) throws BelvoLixIDRESTException
    {
	return call("POST", "/ids", new JSONObject().put("id", id).put("email", email), BelvoLixIDRESTCreateBelvoLixIDResponse::new);
    }

    public static BelvoLixIDRESTCreateQRCodeResponse getCreateBelvoLixIDQrCode(String id) throws BelvoLixIDRESTException
    {
	return call("POST", ids(id) + "/create-qrcode", new JSONObject(), BelvoLixIDRESTCreateQRCodeResponse::new);
    }

    public static BelvoLixIDRESTDevicesResponse getDevicesOfBelvoLixID(String id) throws BelvoLixIDRESTException
    {
	return call("GET", ids(id) + "/devices", null, BelvoLixIDRESTDevicesResponse::new);
    }

    public static BelvoLixIDRESTRestorationResponse getRestoreQRCode(String id, String accessToken) throws BelvoLixIDRESTException
    {
	return call("POST", ids(id) + "/restore-qrcode", new JSONObject().put("accessToken", accessToken), BelvoLixIDRESTRestorationResponse::new);
    }

    /**
     * @return the new auth session, or null if the ID is frozen
     */
    public static BelvoLixIDRESTCreateAuthSessionResponse getAuthSession(String id, String serviceName, String serviceAddress, boolean showAccessPass)
	    throws BelvoLixIDRESTException
    {
	JSONObject body = new JSONObject().put("id", id).put("serviceName", serviceName).put("serviceAddress", serviceAddress)
		.put("showAccessPass", showAccessPass);
	// Uses request and read separately instead of call so that status 423 can be checked first.
	// call would hand that answer to read, which throws for every non-2xx status.
	BelvoLixIDRESTResponse response = request("POST", "/authsessions", body);
	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_LOCKED)
	    return null;
	return parse(read(response), BelvoLixIDRESTCreateAuthSessionResponse::new);
    }

    public static BelvoLixIDRESTCheckAuthSessionStateResponse checkAuth(String authSessionId) throws BelvoLixIDRESTException
    {
	return call("GET", "/authsessions/" + segment(authSessionId), null, BelvoLixIDRESTCheckAuthSessionStateResponse::new);
    }

    public static void cancelAuthSession(String authSessionId) throws BelvoLixIDRESTException
    {
	// json -> null drops the answer, but read still runs, so the server must answer 2xx with a
	// JSON object or this call throws.
	call("DELETE", "/authsessions/" + segment(authSessionId), null, json -> null);
    }

    public static void startMailAuth(String id, String email) throws BelvoLixIDRESTException
    {
	call("POST", ids(id) + "/mailcode", new JSONObject().put("email", email), json -> null);
    }

    public static BelvoLixIDRESTVerifyMailCodeResponse verifyMailCode(String id, String code) throws BelvoLixIDRESTException
    {
	return call("POST", ids(id) + "/mailcode/verify", new JSONObject().put("code", code), BelvoLixIDRESTVerifyMailCodeResponse::new);
    }

    public static BelvoLixIDRESTTOTPResponse getTOTPQRCode(String id, String accessToken) throws BelvoLixIDRESTException
    {
	return call("POST", ids(id) + "/totp", new JSONObject().put("accessToken", accessToken), BelvoLixIDRESTTOTPResponse::new);
    }

    public static boolean verifyOTPCode(String id, String code) throws BelvoLixIDRESTException
    {
	return call("POST", ids(id) + "/totp/verify", new JSONObject().put("code", code), json -> json.getBoolean("valid"));
    }

    public static BelvoLixIDRESTFIDORegisterStartResponse startFIDORegister(String id, String credentialNickname, String accessToken)
	    throws BelvoLixIDRESTException
    {
	JSONObject body = new JSONObject().put("credentialNickname", credentialNickname).put("accessToken", accessToken);
	return call("POST", ids(id) + "/fido/register", body, BelvoLixIDRESTFIDORegisterStartResponse::new);
    }

    public static void finishFIDORegister(String id, String credentialId, String clientDataJson, String attestationObject, String accessToken)
	    throws BelvoLixIDRESTException
    {
	JSONObject body = new JSONObject().put("credentialId", credentialId).put("clientDataJson", clientDataJson)
		.put("attestationObject", attestationObject).put("accessToken", accessToken);
	call("POST", ids(id) + "/fido/register/finish", body, json -> null);
    }

    public static BelvoLixIDRESTFIDOAuthenticateStartResponse startFIDOAuthenticate(String id) throws BelvoLixIDRESTException
    {
	return call("POST", ids(id) + "/fido/authenticate", new JSONObject(), BelvoLixIDRESTFIDOAuthenticateStartResponse::new);
    }

    public static void finishFIDOAuthenticate(String id, String credentialId, String clientDataJson, String authenticatorData, String signature,
	    String userHandle) throws BelvoLixIDRESTException
    {
	// Each credential part is put into the body as given, and JSONObject.put leaves out a key
	// whose value is null.
	JSONObject body = new JSONObject().put("credentialId", credentialId).put("clientDataJson", clientDataJson)
		.put("authenticatorData", authenticatorData).put("signature", signature).put("userHandle", userHandle);
	call("POST", ids(id) + "/fido/authenticate/finish", body, json -> null);
    }

    public static BelvoLixIDRESTAccessTokenInfoResponse getAccessTokenInfo(String id) throws BelvoLixIDRESTException
    {
	return call("GET", ids(id) + "/accesstoken", null, BelvoLixIDRESTAccessTokenInfoResponse::new);
    }

    public static BelvoLixIDRESTAccessTokenAuthorizationResponse requestAccessTokenAuthorization(String id,
	    BelvoLixIDRESTAuthenticationMethod authenticationMethod, Capability capability) throws BelvoLixIDRESTException
    {
	JSONObject body = new BelvoLixIDRESTAccessTokenAuthorizationRequest(authenticationMethod, capability).toJSONObject();
	return call("POST", ids(id) + "/accesstoken/authorizations", body, BelvoLixIDRESTAccessTokenAuthorizationResponse::new);
    }

    public static BelvoLixIDRESTAccessTokenResponse requestAccessToken(BelvoLixIDRESTAccessTokenRequest request) throws BelvoLixIDRESTException
    {
	// The token ID from the request goes into the path. The request's own JSON is the body, and
	// for a TOTP request that JSON includes the "totp" field.
	return call("POST", "/accesstokens/" + segment(request.getTokenId()), request.toJSONObject(), BelvoLixIDRESTAccessTokenResponse::new);
    }

    private static String ids(String id) throws BelvoLixIDRESTException
    {
	return "/ids/" + segment(id);
    }

    /**
     * Percent-encodes one path segment. URLEncoder encodes a space as "+", which a path would read
     * as a literal plus, so it is turned into %20; a "+" in the input is already %2B and is left
     * as it is. Example: "max mustermann/x" becomes "max%20mustermann%2Fx", so a slash cannot add
     * path segments. Null or empty input throws a message naming the ID, even where the value is
     * an account name or a session ID.
     */
    private static String segment(String value) throws BelvoLixIDRESTException
    {
	if (value == null || value.isEmpty())
	    throw new BelvoLixIDRESTException("No BelvoLix ID given.");
	return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static <T> T call(String method, String path, JSONObject body, Function<JSONObject, T> type) throws BelvoLixIDRESTException
    {
	return parse(read(request(method, path, body)), type);
    }

    /**
     * org.json's JSONException is unchecked, which lets the response constructors serve as a
     * Function. Catching it here turns a missing or mistyped field into the connector's own
     * exception.
     */
    private static <T> T parse(JSONObject json, Function<JSONObject, T> type) throws BelvoLixIDRESTException
    {
	try
	{
	    return type.apply(json);
	}
	catch (JSONException e)
	{
	    throw new BelvoLixIDRESTException("Invalid answer of the BelvoLix ID server: " + e.getMessage());
	}
    }

    /** Sends to the main server, and to the fallback server if the main one is not reached and fallback is on. */
    private static BelvoLixIDRESTResponse request(String method, String path, JSONObject body) throws BelvoLixIDRESTException
    {
	// send builds a success response for any answer, whatever its status, and a failed one only on
	// an I/O error. So the fallback is tried only when the main server could not be reached, and
	// an error status from the main server is returned as it is. An invalid main URL throws from
	// send before the fallback is tried.
	BelvoLixIDRESTResponse response = send(BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl(), method, path, body);
	if (!response.getSuccess() && BelvoLixIDCommonStaticAccessor.getUseFallback())
	    response = send(BelvoLixIDCommonStaticAccessor.getFallbackBelvoLixIdServerUrl(), method, path, body);
	if (!response.getSuccess())
	    throw new BelvoLixIDRESTException("The BelvoLix ID server could not be reached.");
	return response;
    }

    private static JSONObject read(BelvoLixIDRESTResponse response) throws BelvoLixIDRESTException
    {
	JSONObject json;
	try
	{
	    // The body is parsed before the status is checked. So a non-JSON body is reported with the
	    // status line even on a 2xx answer, and an empty body never passes.
	    json = new JSONObject(response.getContent());
	}
	catch (JSONException e)
	{
	    throw new BelvoLixIDRESTException("Invalid answer of the BelvoLix ID server: " + response.getStatusLine());
	}
	// Any status outside 200-299 throws, with the server's "error" field as the message if present
	// and the status line otherwise. Example: a 404 with {"error":"unknown"} gives "unknown".
	if (response.getStatusLine().getStatusCode() / 100 != 2)
	    throw new BelvoLixIDRESTException(json.optString("error", response.getStatusLine().toString()));
	return json;
    }

    private static BelvoLixIDRESTResponse send(String serverUrl, String method, String path, JSONObject body) throws BelvoLixIDRESTException
    {
	// the cloud servers can be pointed at another server, e.g. a local one for runs and tests
	if (serverUrl.equals(BelvoLixIDCommonConstants.DefaultBelvoLixIDServer) || serverUrl.equals(BelvoLixIDCommonConstants.DefaultFallbackBelvoLixIDServer))
	    serverUrl = System.getProperty("com.belvolix.cloudserverurl", serverUrl);
	RequestBuilder request;
	try
	{
	    // setUri with a string parses it as a URI, which throws IllegalArgumentException for a
	    // malformed URL.
	    request = RequestBuilder.create(method).setUri(serverUrl + path);
	}
	catch (IllegalArgumentException e)
	{
	    throw new BelvoLixIDRESTException("Invalid BelvoLix ID server URL: " + serverUrl);
	}
	if (body != null)
	    request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
	String account = BelvoLixIDCommonStaticAccessor.getPluginPinAccountName();
	String password = BelvoLixIDCommonStaticAccessor.getPluginPinAccountPassword();
	// The credentials are "account:password" in UTF-8, base64-encoded. Unless both parts are
	// stored, no header is sent.
	if (account != null && password != null)
	    request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8)));

	// try-with-resources closes the response only after the entity has been read into a string
	// inside the block.
	try (CloseableHttpResponse response = client().execute(request.build()))
	{
	    return BelvoLixIDRESTResponse.createSuccessResponse(response.getStatusLine(), EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
	}
	catch (IOException e)
	{
	    // Connection failures and timeouts are logged and returned as a failed response rather
	    // than thrown, which is what lets request switch to the fallback.
	    logger.warn("BelvoLix ID server " + serverUrl + " not reached: " + e.getMessage());
	    return BelvoLixIDRESTResponse.createFailedResponse();
	}
    }

    /**
     * synchronized so that concurrent first calls create only one client. Timeouts: 5 s to
     * connect, 5 s to get a pooled connection, and 15 s of socket inactivity while waiting for
     * data.
     */
    private static synchronized CloseableHttpClient client()
    {
	if (httpClient == null)
	    httpClient = HttpClientBuilder.create().setDefaultRequestConfig(
		    RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000).setSocketTimeout(15000).build()).build();
	return httpClient;
    }
}
