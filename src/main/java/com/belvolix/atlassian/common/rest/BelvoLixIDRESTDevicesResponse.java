/*
 * Reads how many devices an ID has from the required integer field "deviceCount" of the server's
 * answer.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTDevicesResponse
{
    private final int deviceCount;

    public BelvoLixIDRESTDevicesResponse(final JSONObject json) throws JSONException
    {
	this.deviceCount = json.getInt("deviceCount");
    }

    public int getDeviceCount()
    {
	return deviceCount;
    }
}
