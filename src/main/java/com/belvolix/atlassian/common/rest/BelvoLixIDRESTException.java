/*
 * Checked exception for REST calls that keeps the message passed to its constructor in its own
 * field and returns that field from getMessage.
 */
package com.belvolix.atlassian.common.rest;

public class BelvoLixIDRESTException extends Exception
{
    private static final long serialVersionUID = 2654740961129412362L;

    private String message;

    public BelvoLixIDRESTException(String message)
    {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage()
    {
	return this.message;
    }

}
