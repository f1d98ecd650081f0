/*
 * Calls the share-settings servlet the way a peer add-on would: a POST without login whose JSON
 * body carries a one-time code taken from sharingCode. The tests show two things. The shown code
 * returns the settings, including the ID server URL. One wrong attempt makes the shown code
 * unusable as well.
 */
package com.belvolix.atlassian.common.servlet;

import static com.belvolix.TestHost.host;
import static com.belvolix.TestHost.sharingCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvolix.TestHost;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.Test;

public class BelvoLixIDShareSettingsServletTest
{
    private static final String SHARE = "/plugins/servlet/secsignsharesetting";

    /** A peer's server-to-server call, without a login. */
    private static JSONObject fetch(String otp) throws Exception
    {
        // The code travels as a JSON body, not as form fields, and the whole response body is
        // parsed as one JSON object.
        return new JSONObject(new TestHost().http.send(HttpRequest.newBuilder(URI.create(host().baseUrl + SHARE))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("otp", otp).toString())).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    public void peerGetsTheSettingsWithTheShownCode() throws Exception
    {
        JSONObject answer = fetch(sharingCode());
        assertTrue(answer.getBoolean("success"));
        assertEquals(host().idServer.getUrl(), answer.getJSONObject("settings").getString(BelvoLixIDCommonConstants.ShareServerUrlKey));
    }

    @Test
    public void aWrongCodeGetsNoSettingsAndUsesUpTheCode() throws Exception
    {
        String otp = sharingCode();
        // Chooses a code that differs from the shown one: if the shown code is 00000000 it sends
        // 00000001, otherwise 00000000. The refusal is exactly {"success":false}, and afterwards
        // even the right code is refused.
        assertEquals("{\"success\":false}", fetch(otp.equals("00000000") ? "00000001" : "00000000").toString());
        assertFalse(fetch(otp).getBoolean("success"));
    }
}
