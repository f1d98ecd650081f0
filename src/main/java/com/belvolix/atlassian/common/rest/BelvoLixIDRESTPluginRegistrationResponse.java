/*
 * Holds the account name and password that the server returns when the plug-in registers. Both
 * fields are required, so an answer lacking either throws JSONException instead of yielding nulls.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTPluginRegistrationResponse
{
    private final String accountName;
    private final String password;

    public BelvoLixIDRESTPluginRegistrationResponse(final JSONObject json) throws JSONException
    {
	this.accountName = json.getString("accountName");
	this.password = json.getString("password");
    }

    public String getAccountName()
    {
	return accountName;
    }

    public String getPassword()
    {
	return password;
    }
}
