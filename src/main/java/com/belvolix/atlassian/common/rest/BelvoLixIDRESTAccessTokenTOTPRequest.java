/*
 * Extends the base access-token request with a TOTP code: toJSONObject takes the JSON object the
 * base class builds and adds the code under the key "totp".
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTAccessTokenTOTPRequest extends BelvoLixIDRESTAccessTokenRequest
{
    private final String totp;

    public BelvoLixIDRESTAccessTokenTOTPRequest(final String tokenId, final String totp)
    {
	super(tokenId);
	this.totp = totp;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
	return super.toJSONObject().put("totp", totp);
    }
}
