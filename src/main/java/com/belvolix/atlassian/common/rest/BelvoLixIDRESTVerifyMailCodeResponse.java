/*
 * Holds the two required flags "valid" and "exists" from a mail-code check. org.json's getBoolean
 * also accepts the strings "true" and "false", and anything else throws JSONException.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTVerifyMailCodeResponse
{
    private final boolean valid;
    private final boolean exists;

    public BelvoLixIDRESTVerifyMailCodeResponse(final JSONObject json) throws JSONException
    {
	this.valid = json.getBoolean("valid");
	this.exists = json.getBoolean("exists");
    }

    public boolean getValid()
    {
	return valid;
    }

    public boolean getExists()
    {
	return exists;
    }
}
