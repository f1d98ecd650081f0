/*
 * Drives the QR servlet over HTTP as newly created users, posting form actions and reading JSON
 * answers. Each test makes its own user through the shared TestHost, and settings changed during a
 * test are put back after it. The tests cover four paths: reserving a wished ID, polling until the
 * ID server reports a scan of the QR URL, refusing unusable IDs with their translated messages,
 * and the error reported when the ID server cannot be reached.
 */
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

    /**
     * Runs after every test, so the restore setting switched on in the polling test does not reach
     * other tests on the shared host.
     */
    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    @Test
    public void reserveAWishedIdShowsTheQrCodeThatCreatesIt() throws Exception {
        TestHost client = newUser("dave");
        JSONObject answer = client.postJson(PATH, "wishID", "wished");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getBoolean("created"));
        assertEquals("wished", answer.getString("id"));
        assertTrue(answer.getString("url").startsWith(host().idServer.getUrl()));
        // Reserving only prepares the ID. Two-step is switched on for the user, but no ID is
        // stored for the user yet, and the ID server does not know the wished ID.
        assertTrue(activated("dave").isTwoStepActive());
        assertNull(storedId("dave"));
        assertFalse(BelvoLixIDServerRESTConnector.checkBelvoLixID("wished"));
    }

    @Test
    public void pollUntilThePhoneCreatedOrRestoredTheId() throws Exception {
        TestHost client = newUser("erin");
        String url = client.postJson(PATH, "wishID", "created").getString("url");
        // checkCreate stays false until the ID server has seen the returned URL scanned; after
        // scan, the same check reports true.
        assertFalse(client.postJson(PATH, "checkCreate", "", "idToRestore", "created").getBoolean("created"));
        host().idServer.scan(url, "phone");
        assertTrue(client.postJson(PATH, "checkCreate", "", "idToRestore", "created").getBoolean("created"));

        // With the restore setting on, a wish takes the restore path: created is false, the answer
        // carries the user's mail, and checkRestore follows the same poll, scan, poll pattern.
        setting("com.belvolix.userestore", "true");
        JSONObject answer = client.postJson(PATH, "wishID", "restored");
        assertFalse(answer.getBoolean("created"));
        assertEquals("erin@example.com", answer.getString("mail"));
        assertFalse(client.postJson(PATH, "checkRestore", "", "idToRestore", "restored").getBoolean("restored"));
        host().idServer.scan(answer.getString("url"), "phone");
        assertTrue(client.postJson(PATH, "checkRestore", "", "idToRestore", "restored").getBoolean("restored"));
    }

    @Test
    public void emptyAdminIllegalDuplicateAndExistingIdsAreRefused() throws Exception {
        TestHost client = newUser("frank");
        user(directory(), "grace");
        BelvoLixIDMappingExtractor.saveBelvoLixIDForUserKey("grace", DIR, "taken");
        BelvoLixIDServerRESTConnector.createBelvoLixID("existing", null);
        // Each row pairs a wished ID with its expected error: a message key, optionally followed
        // by a space and text that is appended after the translated message.
        String[][] refused = {{"", "secsignid.messages.error.noidentered"}, {"Admin", "secsignid.messages.error.action.duplicate2 Admin"},
                {"bad id!", "secsignid.messages.error.action.illegalcharacters2 bad id!"},
                {"taken", "secsignid.messages.error.action.duplicate2 taken"},
                {"existing", "secsignid.tutorial.first.admin.id.exists existing"}};
        for (String[] wish : refused) {
            JSONObject answer = client.postJson(PATH, "wishID", wish[0]);
            assertFalse(answer.getBoolean("success"));
            // Splits at the first space only. "secsignid.messages.error.action.illegalcharacters2
            // bad id!" gives the key and "bad id!", so the expected text is text(key) + " bad
            // id!". The empty-ID row has no second part and compares the bare translation.
            String[] message = wish[1].split(" ", 2);
            assertEquals(text(message[0]) + (message.length > 1 ? " " + message[1] : ""), answer.getString("errormsg"));
        }
        // None of the refused wishes may switch two-step on for the user.
        assertFalse(activated("frank").isTwoStepActive());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        TestHost client = newUser("heidi");
        // Once the ID server is unreachable, checkCreate returns the normal-user REST error text
        // and a wish fails, without two-step being switched on.
        deadServer();
        assertEquals(text("secsignid.messages.error.rest.normal.user"),
                client.postJson(PATH, "checkCreate", "", "idToRestore", "any").getString("errormsg"));
        assertFalse(client.postJson(PATH, "wishID", "any").getBoolean("success"));
        assertFalse(activated("heidi").isTwoStepActive());
    }
}
