package com.belvolix.atlassian.common.rest;

import org.json.JSONException;
import org.json.JSONObject;

/** The QR code and URL that restore an existing ID on a new device; the same fields as creating one. */
public class BelvoLixIDRESTRestorationResponse extends BelvoLixIDRESTCreateBelvoLixIDResponse
{
    public BelvoLixIDRESTRestorationResponse(final JSONObject json) throws JSONException
    {
	// All parsing, including which fields are required, happens in the parent constructor.
	super(json);
    }
}
