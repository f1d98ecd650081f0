/*
 * Holds the base64 QR code and the create URL from the server's answer. getString throws
 * JSONException if either is missing, and the connector reports that as an invalid answer.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTCreateQRCodeResponse
{
    private final String qrCodeBase64;
    private final String createUrl;

    public BelvoLixIDRESTCreateQRCodeResponse(final JSONObject json) throws JSONException
    {
	this.qrCodeBase64 = json.getString("qrCodeBase64");
	this.createUrl = json.getString("createUrl");
    }

    public String getQrCodeBase64()
    {
	return qrCodeBase64;
    }

    public String getCreateUrl()
    {
	return createUrl;
    }
}
