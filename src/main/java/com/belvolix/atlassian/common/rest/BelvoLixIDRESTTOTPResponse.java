/*
 * Holds the TOTP setup data from the server's answer: a base64 QR code and a key URI. Both fields
 * are required and are read with getString.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BelvoLixIDRESTTOTPResponse
{
    private final String totpQRCodeBase64;
    private final String totpKeyUri;

    public BelvoLixIDRESTTOTPResponse(final JSONObject json) throws JSONException
    {
	this.totpQRCodeBase64 = json.getString("totpQRCodeBase64");
	this.totpKeyUri = json.getString("totpKeyUri");
    }

    public String getTotpQRCodeBase64()
    {
	return totpQRCodeBase64;
    }

    public String getTotpKeyUri()
    {
	return totpKeyUri;
    }
}
