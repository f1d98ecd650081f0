/*
 * Keeps the server's FIDO creation options as an unparsed string, read from the required field
 * "creationOptions" of the answer.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTFIDORegisterStartResponse
{
    private final String creationOptions;

    public BelvoLixIDRESTFIDORegisterStartResponse(final JSONObject json) throws JSONException
    {
	this.creationOptions = json.getString("creationOptions");
    }

    public String getCreationOptions()
    {
	return creationOptions;
    }
}
