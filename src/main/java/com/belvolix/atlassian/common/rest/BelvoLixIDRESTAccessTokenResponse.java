/*
 * Reads the access token string from a JSON reply; getString throws JSONException when the "token"
 * key is missing.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTAccessTokenResponse
{
    private final String token;

    public BelvoLixIDRESTAccessTokenResponse(final JSONObject json) throws JSONException
    {
	this.token = json.getString("token");
    }

    public String getToken()
    {
	return token;
    }
}
