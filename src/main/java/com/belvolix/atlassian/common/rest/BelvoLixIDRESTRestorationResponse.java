package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTRestorationResponse
{
    private final String qrCodeBase64;
    private final String restoreUrl;

    public BelvoLixIDRESTRestorationResponse(final JSONObject json) throws JSONException
    {
	this.qrCodeBase64 = json.getString("qrCodeBase64");
	this.restoreUrl = json.getString("restoreUrl");
    }

    public String getQrCodeBase64()
    {
	return qrCodeBase64;
    }

    public String getRestoreUrl()
    {
	return restoreUrl;
    }
}
