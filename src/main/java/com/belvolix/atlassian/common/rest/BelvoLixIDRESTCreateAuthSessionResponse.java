/*
 * Holds a created auth session's numeric ID, which must be present, and its icon data, which may
 * be missing. When it is missing, optString gives an empty string rather than null.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTCreateAuthSessionResponse
{
    private final long authSessionId;
    private final String authSessionIconData;

    public BelvoLixIDRESTCreateAuthSessionResponse(final JSONObject json) throws JSONException
    {
	this.authSessionId = json.getLong("authSessionId");
	this.authSessionIconData = json.optString("authSessionIconData");
    }

    public long getAuthSessionId()
    {
	return authSessionId;
    }

    public String getAuthSessionIconData()
    {
	return authSessionIconData;
    }
}
