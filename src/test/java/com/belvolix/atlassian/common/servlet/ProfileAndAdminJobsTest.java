/*
 * Tests the profile page, the trusted-device form, the group activation servlet and the user and
 * group pickers, all over HTTP. Users ann, anna and annie and three groups are added once for the
 * whole class to the shared directory. Settings are restored after each test, but group method
 * attributes are restored only in the test that changes every group. Each group's method flags are
 * held as a six-character string in the belvolix.twofa attribute.
 */
package com.belvolix.atlassian.common.servlet;

import static com.belvolix.TestHost.DIR;
import static com.belvolix.TestHost.dataAccessor;
import static com.belvolix.TestHost.directory;
import static com.belvolix.TestHost.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.audit.AuditLogEventType;
import com.belvolix.TestHost;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.host.HostDirectory;

public class ProfileAndAdminJobsTest {

    private static final String TWOFA = "belvolix.twofa";

    /**
     * Runs once per class. All three names contain ann, which the user picker test counts on, and
     * quality team gives a group name with a space.
     */
    @BeforeClass
    public static void users() throws Exception {
        HostDirectory dir = directory();
        for (String name : new String[]{"ann", "anna", "annie"})
            dir.addUser(name, "User " + name, name + "@example.com", name);
        dir.addGroup("testers", "").addMember("ann");
        dir.addGroup("quality team", "").addMember("annie");
        dir.addGroup("auditors", "");
    }

    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    private static String twoFA(String group) throws Exception {
        return directory().group(group).getValue(TWOFA);
    }

    private static JSONObject saveGroup(String group, String... values) throws Exception {
        // values must hold six flags in this order: password allowed, passwordless, two-step, mail
        // OTP, TOTP, FIDO. With fewer, building the array throws ArrayIndexOutOfBoundsException
        // before any request is sent.
        String[] params = {"secsignid-save-auth-group", "true", "groupname", group, "dirid", String.valueOf(DIR), "pwdAllowedValue", values[0],
                "passwordlessValue", values[1], "twoStepValue", values[2], "mailotpValue", values[3], "totpValue", values[4], "fidoValue", values[5]};
        return TestHost.as("admin").postJson("/plugins/servlet/belvolixgroupactivation", params);
    }

    private static String groupValue(String mappingKey) throws Exception {
        // Splits the mapping key into directory id and group name with BelvoLixIDMappingUtils,
        // then reads the attribute from the group found there.
        return host().directories.findGroupWithAttributesByName(BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey),
                BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey)).getValue(TWOFA);
    }

    @Test
    public void profileTabShowsIdsAllowedAndActiveMethods() throws Exception {
        dataAccessor().saveBelvoLixIDForUserKey("ann", DIR, "ann-id");
        // testers, which ann belongs to, gets its method flags as a group attribute, while ann's
        // activated methods are saved on the user. The page rows show the allowed and active
        // columns for each method.
        directory().group("testers").storeAttributes(Map.of(TWOFA, Set.of("000110")));
        dataAccessor().save2FAActivatedSettingsForUserKey("ann", DIR, new BelvoLixID2FAActivatedSettings("0100"));

        String page = TestHost.as("ann").get("/plugins/servlet/belvolixprofile").body();
        // The first assertion uses the page as its message, so a failure prints the whole HTML.
        assertTrue(page, page.contains("BelvoLix IDs: ann-id"));
        assertTrue(page.contains("Password login without second factor allowed: no"));
        assertTrue(page.contains("<td>Mail one-time code</td><td>yes</td><td>yes</td>"));
        assertTrue(page.contains("<td>Authenticator app (TOTP)</td><td>yes</td><td>no</td>"));
        assertTrue(page.contains("<td>BelvoLix ID app</td><td>no</td><td>no</td>"));
    }

    @Test
    public void forgetsCurrentThenAllTrustedDevices() throws Exception {
        // Two tokens for anna, told apart by user agent. Only the first token's value is kept for
        // the cookie below.
        String current = dataAccessor().createTrustDeviceToken("anna", DIR, "this-agent").getToken();
        dataAccessor().createTrustDeviceToken("anna", DIR, "other-agent");
        TestHost client = TestHost.as("anna");
        String path = "/plugins/servlet/belvolixupdateprofile";

        // without the device's cookie there is no current device to forget
        assertEquals(false, client.postJson(path, "secsignid-trust-device-change", "true", "type", "current").get("success"));
        assertEquals(2, dataAccessor().getAllTrustDeviceTokens("anna", DIR).size());

        // the device is told by its cookie together with the browser's User-Agent
        HttpRequest forgetCurrent = HttpRequest.newBuilder(URI.create(host().baseUrl + path)).header("Cookie", "secsignid_trustdevicetoken_crowd=" + current)
                .header("User-Agent", "this-agent").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("secsignid-trust-device-change=true&type=current")).build();
        assertEquals(true, new JSONObject(client.http.send(forgetCurrent, BodyHandlers.ofString()).body()).get("success"));
        // After the cookie-based removal, exactly the other-agent token is left.
        assertEquals("other-agent", dataAccessor().getAllTrustDeviceTokens("anna", DIR).get(0).getUserAgent());
        assertEquals(1, dataAccessor().getAllTrustDeviceTokens("anna", DIR).size());

        // type all needs no cookie and removes every remaining token.
        assertEquals(true, client.postJson(path, "secsignid-trust-device-change", "true", "type", "all").get("success"));
        assertTrue(dataAccessor().getAllTrustDeviceTokens("anna", DIR).isEmpty());
    }

    @Test
    public void adminSetsOneGroupsMethodsWithAuditAndMails() throws Exception {
        // Switches on informing users and notes the outbox size first, so only mails sent by this
        // save are searched for annie, the member of quality team.
        TestHost.setting("com.belvolix.inform.user", "true");
        int mails = host().mail.getOutbox().size();
        assertEquals(true, saveGroup("quality team", "false", "false", "true", "true", "false", "false").get("success"));
        // The six flags false, false, true, true, false, false are stored as 001100: each true
        // becomes a 1 in its place.
        assertEquals("001100", twoFA("quality team"));
        assertTrue(host().audit.stream().anyMatch(a -> a.getEventType() == AuditLogEventType.GROUP_UPDATED
                && a.getEntities().stream().anyMatch(e -> "quality team".equals(e.getEntityName()))));
        assertTrue(host().mail.getOutbox().subList(mails, host().mail.getOutbox().size()).stream().anyMatch(m -> m.to().equals("annie@example.com")));
    }

    @Test
    public void adminSetsAllGroupsMethods() throws Exception {
        // Records every group's current value before the save, because this save touches all
        // groups on the shared host. The finally block writes each value back, or removes the
        // attribute where the recorded value was null.
        Map<String, String> before = new HashMap<>();
        for (String key : dataAccessor().getAllUserGroupsMappingKeys())
            before.put(key, groupValue(key));
        try {
            JSONObject answer = TestHost.as("admin").postJson("/plugins/servlet/belvolixgroupactivation", "secsignid-save-all-group", "true", "pwdAllowedValue", "false",
                    "passwordlessValue", "true", "twoStepValue", "false", "mailotpValue", "false", "totpValue", "false", "fidoValue", "true");
            assertEquals(true, answer.get("success"));
            // The mapping key writes the space in quality team as three underscores, and
            // groupValue still resolves it.
            assertTrue(before.containsKey("quality___team;" + DIR));
            for (String key : before.keySet())
                assertEquals(key, "010001", groupValue(key));
        } finally {
            for (Map.Entry<String, String> entry : before.entrySet()) {
                long dirId = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(entry.getKey());
                String group = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(entry.getKey());
                if (entry.getValue() == null)
                    host().directories.removeGroupAttributes(dirId, group, TWOFA);
                else
                    host().directories.storeGroupAttributes(dirId, group, Map.of(TWOFA, Set.of(entry.getValue())));
            }
        }
    }

    @Test
    public void pickersReturnMatchingUsersAndGroups() throws Exception {
        TestHost admin = TestHost.as("admin");
        JSONArray users = new JSONArray(admin.get("/plugins/servlet/belvolixuserpicker?username=ann").body());
        // username=ann must return exactly the three users added in users(); each entry is an id
        // with its display name as text.
        assertEquals(3, users.length());
        assertTrue(users.toString().contains("{\"id\":\"anna\",\"text\":\"User anna\"}"));
        // quality%20t decodes to "quality t". Only quality team must match, and it is reported
        // with its directory id.
        JSONArray groups = new JSONArray(admin.get("/plugins/servlet/belvolixgrouppicker?groupname=quality%20t").body());
        assertEquals(1, groups.length());
        assertEquals("quality team", groups.getJSONObject(0).get("id"));
        assertEquals(DIR, groups.getJSONObject(0).getLong("dirid"));
    }

    @Test
    public void passwordOnlyGroupIgnoresTheOtherFlags() throws Exception {
        assertEquals(true, saveGroup("auditors", "true", "true", "true", "true", "true", "true").get("success"));
        // With the password-allowed flag set, the other five true flags are dropped: all six true
        // are stored as 100000.
        assertEquals("100000", twoFA("auditors"));
    }

    @Test
    public void parallelGroupSavesGetTheirOwnAnswers() throws Exception {
        TestHost admin = TestHost.as("admin");
        List<CompletableFuture<String>> answers = new ArrayList<>();
        // One hundred saves go out at once over one client. Even indexes target auditors and odd
        // ones a group named nobody, so each answer must match its own request.
        for (int i = 0; i < 100; i++)
            answers.add(admin.http.sendAsync(HttpRequest.newBuilder(URI.create(host().baseUrl + "/plugins/servlet/belvolixgroupactivation"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("secsignid-save-auth-group=true&pwdAllowedValue=true&dirid="
                    + DIR + "&groupname=" + (i % 2 == 0 ? "auditors" : "nobody"))).build(), BodyHandlers.ofString()).thenApply(r -> r.body()));
        // join waits for each answer in list order, so the expected body for index i depends only
        // on whether i is even: success for auditors, GroupNotFoundException for nobody.
        for (int i = 0; i < 100; i++)
            assertEquals(i % 2 == 0 ? "{\"success\":true}" : "{\"success\":false,\"errorMsg\":\"GroupNotFoundException on changing mappings\"}", answers.get(i).join());
    }
}
