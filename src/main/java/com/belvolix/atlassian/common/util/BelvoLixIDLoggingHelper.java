/*
 * Formats a JSONObject for logs by putting a newline after every comma, including commas inside
 * string values.
 */
package com.belvolix.atlassian.common.util;

import org.json.JSONObject;

public class BelvoLixIDLoggingHelper
{

    public static String jsonTOString( JSONObject toConvert )
    {
        String result = toConvert.toString();
        result = result.replaceAll( ",", ",\n" );
        return result;
    }

}
