package com.belvolix.atlassian.common.servlet;

import static com.belvolix.TestHost.DIR;
import static com.belvolix.TestHost.activated;
import static com.belvolix.TestHost.deadServer;
import static com.belvolix.TestHost.directory;
import static com.belvolix.TestHost.host;
import static com.belvolix.TestHost.newUser;
import static com.belvolix.TestHost.setting;
import static com.belvolix.TestHost.storedId;
import static com.belvolix.TestHost.text;
import static com.belvolix.TestHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvolix.TestHost;
import com.belvolix.atlassian.common.accessor.BelvoLixIDMappingExtractor;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class BelvoLixIDQRServletTest {

    private static final String PATH = "/plugins/servlet/belvolixqr";

    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    @Test
    public void reserveAWishedIdShowsTheQrCodeThatCreatesIt() throws Exception {
        TestHost client = newUser("i12qr");
        JSONObject answer = client.postJson(PATH, "wishID", "i12wish");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getBoolean("created"));
        assertEquals("i12wish", answer.getString("id"));
        assertTrue(answer.getString("url").startsWith(host().idServer.getUrl()));
        assertTrue(activated("i12qr").isTwoStepActive());
        assertNull(storedId("i12qr"));
        assertFalse(BelvoLixIDServerRESTConnector.checkBelvoLixID("i12wish"));
    }

    @Test
    public void pollUntilThePhoneCreatedOrRestoredTheId() throws Exception {
        TestHost client = newUser("i12qrpoll");
        String url = client.postJson(PATH, "wishID", "i12new").getString("url");
        assertFalse(client.postJson(PATH, "checkCreate", "", "idToRestore", "i12new").getBoolean("created"));
        host().idServer.scan(url, "phone");
        assertTrue(client.postJson(PATH, "checkCreate", "", "idToRestore", "i12new").getBoolean("created"));

        setting("com.belvolix.userestore", "true");
        JSONObject answer = client.postJson(PATH, "wishID", "i12restore");
        assertFalse(answer.getBoolean("created"));
        assertEquals("i12qrpoll@example.com", answer.getString("mail"));
        assertFalse(client.postJson(PATH, "checkRestore", "", "idToRestore", "i12restore").getBoolean("restored"));
        host().idServer.scan(answer.getString("url"), "phone");
        assertTrue(client.postJson(PATH, "checkRestore", "", "idToRestore", "i12restore").getBoolean("restored"));
    }

    @Test
    public void emptyAdminIllegalDuplicateAndExistingIdsAreRefused() throws Exception {
        TestHost client = newUser("i12qrrules");
        user(directory(), "i12qrowner");
        BelvoLixIDMappingExtractor.saveBelvoLixIDForUserKey("i12qrowner", DIR, "i12taken");
        BelvoLixIDServerRESTConnector.createBelvoLixID("i12exists", null);
        String[][] refused = {{"", "secsignid.messages.error.noidentered"}, {"Admin", "secsignid.messages.error.action.duplicate2 Admin"},
                {"i12 bad!", "secsignid.messages.error.action.illegalcharacters2 i12 bad!"},
                {"i12taken", "secsignid.messages.error.action.duplicate2 i12taken"},
                {"i12exists", "secsignid.tutorial.first.admin.id.exists i12exists"}};
        for (String[] wish : refused) {
            JSONObject answer = client.postJson(PATH, "wishID", wish[0]);
            assertFalse(answer.getBoolean("success"));
            String[] message = wish[1].split(" ", 2);
            assertEquals(text(message[0]) + (message.length > 1 ? " " + message[1] : ""), answer.getString("errormsg"));
        }
        assertFalse(activated("i12qrrules").isTwoStepActive());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        TestHost client = newUser("i12qrdown");
        deadServer();
        assertEquals(text("secsignid.messages.error.rest.normal.user"),
                client.postJson(PATH, "checkCreate", "", "idToRestore", "i12any").getString("errormsg"));
        assertFalse(client.postJson(PATH, "wishID", "i12any").getBoolean("success"));
        assertFalse(activated("i12qrdown").isTwoStepActive());
    }
}
