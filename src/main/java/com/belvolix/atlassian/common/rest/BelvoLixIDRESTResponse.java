/*
 * Immutable result of a REST call, created only through the two static factories. A failed
 * response carries neither a status line nor content, both null, while a success response carries
 * the HTTP status line and body text. Callers should check getSuccess before reading the other two
 * getters.
 */
package com.belvolix.atlassian.common.rest;

import org.apache.http.StatusLine;

public class BelvoLixIDRESTResponse
{
    /**
     * False only for objects made by createFailedResponse.
     */
    private final boolean success;
    private final StatusLine statusLine;
    private final String content;

    public static BelvoLixIDRESTResponse createFailedResponse()
    {
        return new BelvoLixIDRESTResponse(false, null, null);
    }

    public static BelvoLixIDRESTResponse createSuccessResponse(StatusLine statusLine, String content)
    {
        return new BelvoLixIDRESTResponse(true, statusLine, content);
    }

    private BelvoLixIDRESTResponse(boolean success, StatusLine statusLine, String content)
    {
        this.success = success;
        this.statusLine = statusLine;
        this.content = content;
    }

    public boolean getSuccess()
    {
	return success;
    }

    public StatusLine getStatusLine()
    {
	return statusLine;
    }

    public String getContent()
    {
	return content;
    }

}
