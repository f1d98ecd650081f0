/*
 * Parses whether access is allowed without a token and which authentication methods the server
 * offers, mapping each method name to the enum.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTAccessTokenInfoResponse
{
    private final boolean accessAllowedWithoutToken;
    private final BelvoLixIDRESTAuthenticationMethod[] authenticationMethods;

    public BelvoLixIDRESTAccessTokenInfoResponse(final JSONObject json) throws JSONException
    {
	this.accessAllowedWithoutToken = json.getBoolean("accessAllowedWithoutToken");
	JSONArray methods = json.getJSONArray("authenticationMethods");
	this.authenticationMethods = new BelvoLixIDRESTAuthenticationMethod[methods.length()];
	for (int i = 0; i < methods.length(); i++)
	{
	    // optEnum returns null for an entry that names no constant, and that entry becomes
	    // UNKNOWN. Parsing therefore does not fail on such a name, and the array keeps the JSON's
	    // length and order.
	    BelvoLixIDRESTAuthenticationMethod method = methods.optEnum(BelvoLixIDRESTAuthenticationMethod.class, i);
	    authenticationMethods[i] = method == null ? BelvoLixIDRESTAuthenticationMethod.UNKNOWN : method;
	}
    }

    public boolean isAccessAllowedWithoutToken()
    {
	return accessAllowedWithoutToken;
    }

    public BelvoLixIDRESTAuthenticationMethod[] getAuthenticationMethods()
    {
	// Returns the internal array itself, so any change a caller makes to it is seen by this
	// object.
	return authenticationMethods;
    }
}
