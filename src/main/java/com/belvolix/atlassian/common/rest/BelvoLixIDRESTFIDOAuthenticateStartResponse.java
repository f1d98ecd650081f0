/*
 * Keeps the server's FIDO request options as an unparsed string, read from the required field
 * "requestOptions" of the answer.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTFIDOAuthenticateStartResponse
{
    private final String requestOptions;

    public BelvoLixIDRESTFIDOAuthenticateStartResponse(final JSONObject json) throws JSONException
    {
	this.requestOptions = json.getString("requestOptions");
    }

    public String getRequestOptions()
    {
	return requestOptions;
    }
}
