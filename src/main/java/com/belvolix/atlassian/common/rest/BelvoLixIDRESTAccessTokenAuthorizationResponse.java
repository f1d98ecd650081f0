/*
 * Reads the reply to an access-token authorisation request from JSON into three immutable fields.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTAccessTokenAuthorizationResponse
{
    private final String tokenId;
    private final long authSessionId;
    private final String fido;

    public BelvoLixIDRESTAccessTokenAuthorizationResponse(final JSONObject json) throws JSONException
    {
	// Required: getString throws JSONException when "tokenId" is missing. The other two keys are
	// optional.
	this.tokenId = json.getString("tokenId");
	this.authSessionId = json.optLong("authSessionId");
	// A missing key gives null here, and a missing authSessionId above gives 0.
	this.fido = json.optString("fido", null);
    }

    public String getTokenId()
    {
	return tokenId;
    }

    public long getAuthSessionId()
    {
	return authSessionId;
    }

    public String getFido()
    {
	return fido;
    }
}
