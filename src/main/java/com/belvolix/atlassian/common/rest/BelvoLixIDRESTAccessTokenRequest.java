/*
 * Holds a token id given at construction and readable through getTokenId; toJSONObject builds a
 * new empty JSONObject on every call, without the token id in it.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTAccessTokenRequest
{
    private final String tokenId;

    public BelvoLixIDRESTAccessTokenRequest(final String tokenId)
    {
	this.tokenId = tokenId;
    }

    public JSONObject toJSONObject() throws JSONException
    {
	return new JSONObject();
    }

    public String getTokenId()
    {
	return tokenId;
    }
}
