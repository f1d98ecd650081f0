/*
 * Holds the authentication method and capability for an access-token authorisation request. It
 * writes them as a JSON object of their enum constant names.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTAccessTokenAuthorizationRequest
{
    public enum Capability
    {
	SEC_SIGN_ID_DEVICE, TOTP_SECRET, FIDO_DEVICE
    }

    private final BelvoLixIDRESTAuthenticationMethod authenticationMethod;
    private final Capability capability;

    public BelvoLixIDRESTAccessTokenAuthorizationRequest(final BelvoLixIDRESTAuthenticationMethod authenticationMethod, final Capability capability)
    {
	this.authenticationMethod = authenticationMethod;
	this.capability = capability;
    }

    public JSONObject toJSONObject() throws JSONException
    {
	// name() sends the exact constant name, so renaming a constant changes the value on the wire.
	// A null field throws NullPointerException here.
	return new JSONObject().put("authenticationMethod", authenticationMethod.name()).put("capability", capability.name());
    }
}
