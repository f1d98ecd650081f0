/*
 * Carries a FIDO assertion for an access-token request. The token ID goes to the parent request,
 * and the five assertion values, kept as strings, are added to the parent's JSON.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTAccessTokenFIDORequest extends BelvoLixIDRESTAccessTokenRequest
{
    private final String credentialId;
    private final String clientDataJson;
    private final String authenticatorData;
    private final String signature;
    private final String userHandle;

    public BelvoLixIDRESTAccessTokenFIDORequest(final String tokenId, final String credentialId, final String clientDataJson,
	    final String authenticatorData, final String signature, final String userHandle)
    {
	super(tokenId);
	this.credentialId = credentialId;
	this.clientDataJson = clientDataJson;
	this.authenticatorData = authenticatorData;
	this.signature = signature;
	this.userHandle = userHandle;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
	// The parent's JSON is built first and then extended. In org.json, put with a null value
	// removes the key, so any assertion value left null is simply absent from the output.
	return super.toJSONObject().put("credentialId", credentialId).put("clientDataJson", clientDataJson)
		.put("authenticatorData", authenticatorData).put("signature", signature).put("userHandle", userHandle);
    }
}
