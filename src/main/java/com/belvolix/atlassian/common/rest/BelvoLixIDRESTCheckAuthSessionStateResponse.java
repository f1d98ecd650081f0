/*
 * Reads the auth session state from the server's JSON as a raw integer under "authSessionState". A
 * missing or non-numeric value throws JSONException.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTCheckAuthSessionStateResponse
{
    private final int authSessionStateValue;

    public BelvoLixIDRESTCheckAuthSessionStateResponse(final JSONObject json) throws JSONException
    {
	this.authSessionStateValue = json.getInt("authSessionState");
    }

    public int getAuthSessionStateValue()
    {
	return authSessionStateValue;
    }
}
