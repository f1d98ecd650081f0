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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.host.HostDirectory;

public class ProfileAndAdminJobsTest {

    private static final String TWOFA = "belvolix.twofa";

    @BeforeClass
    public static void users() throws Exception {
        HostDirectory dir = directory();
        for (String name : new String[]{"i13user1", "i13user2", "i13user3"})
            dir.addUser(name, "I13 " + name, name + "@example.com", name);
        dir.addGroup("i13group1", "").addMember("i13user1");
        dir.addGroup("i13 group2", "").addMember("i13user3");
        dir.addGroup("i13group3", "");
    }

    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    private static String twoFA(String group) throws Exception {
        return directory().group(group).getValue(TWOFA);
    }

    private static JSONObject saveGroup(String group, String... values) throws Exception {
        String[] params = {"secsignid-save-auth-group", "true", "groupname", group, "dirid", String.valueOf(DIR), "pwdAllowedValue", values[0],
                "passwordlessValue", values[1], "twoStepValue", values[2], "mailotpValue", values[3], "totpValue", values[4], "fidoValue", values[5]};
        return TestHost.as("admin").postJson("/plugins/servlet/belvolixgroupactivation", params);
    }

    private static String groupValue(String mappingKey) throws Exception {
        return host().directories.findGroupWithAttributesByName(BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey),
                BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey)).getValue(TWOFA);
    }

    @Test
    public void profileTabShowsIdsAllowedAndActiveMethods() throws Exception {
        dataAccessor().saveBelvoLixIDForUserKey("i13user1", DIR, "i13id1");
        directory().group("i13group1").storeAttributes(Map.of(TWOFA, Set.of("000110")));
        dataAccessor().save2FAActivatedSettingsForUserKey("i13user1", DIR, new BelvoLixID2FAActivatedSettings("0100"));

        String page = TestHost.as("i13user1").get("/plugins/servlet/belvolixprofile").body();
        assertTrue(page, page.contains("BelvoLix IDs: i13id1"));
        assertTrue(page.contains("Password login without second factor allowed: no"));
        assertTrue(page.contains("<td>Mail one-time code</td><td>yes</td><td>yes</td>"));
        assertTrue(page.contains("<td>Authenticator app (TOTP)</td><td>yes</td><td>no</td>"));
        assertTrue(page.contains("<td>BelvoLix ID app</td><td>no</td><td>no</td>"));
    }

    @Test
    public void forgetsCurrentThenAllTrustedDevices() throws Exception {
        String current = dataAccessor().createTrustDeviceToken("i13user2", DIR, "i13-agent").getToken();
        dataAccessor().createTrustDeviceToken("i13user2", DIR, "other-agent");
        TestHost client = TestHost.as("i13user2");
        String path = "/plugins/servlet/belvolixupdateprofile";

        // without the device's cookie there is no current device to forget
        assertEquals(false, client.postJson(path, "secsignid-trust-device-change", "true", "type", "current").get("success"));
        assertEquals(2, dataAccessor().getAllTrustDeviceTokens("i13user2", DIR).size());

        // the device is told by its cookie together with the browser's User-Agent
        HttpRequest forgetCurrent = HttpRequest.newBuilder(URI.create(host().baseUrl + path)).header("Cookie", "secsignid_trustdevicetoken_crowd=" + current)
                .header("User-Agent", "i13-agent").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("secsignid-trust-device-change=true&type=current")).build();
        assertEquals(true, new JSONObject(client.http.send(forgetCurrent, BodyHandlers.ofString()).body()).get("success"));
        assertEquals("other-agent", dataAccessor().getAllTrustDeviceTokens("i13user2", DIR).get(0).getUserAgent());
        assertEquals(1, dataAccessor().getAllTrustDeviceTokens("i13user2", DIR).size());

        assertEquals(true, client.postJson(path, "secsignid-trust-device-change", "true", "type", "all").get("success"));
        assertTrue(dataAccessor().getAllTrustDeviceTokens("i13user2", DIR).isEmpty());
    }

    @Test
    public void adminSetsOneGroupsMethodsWithAuditAndMails() throws Exception {
        TestHost.setting("com.belvolix.inform.user", "true");
        int mails = host().mail.getOutbox().size();
        assertEquals(true, saveGroup("i13 group2", "false", "false", "true", "true", "false", "false").get("success"));
        assertEquals("001100", twoFA("i13 group2"));
        assertTrue(host().audit.stream().anyMatch(a -> a.getEventType() == AuditLogEventType.GROUP_UPDATED
                && a.getEntities().stream().anyMatch(e -> "i13 group2".equals(e.getEntityName()))));
        assertTrue(host().mail.getOutbox().subList(mails, host().mail.getOutbox().size()).stream().anyMatch(m -> m.to().equals("i13user3@example.com")));
    }

    @Test
    public void adminSetsAllGroupsMethods() throws Exception {
        Map<String, String> before = new HashMap<>();
        for (String key : dataAccessor().getAllUserGroupsMappingKeys())
            before.put(key, groupValue(key));
        try {
            JSONObject answer = TestHost.as("admin").postJson("/plugins/servlet/belvolixgroupactivation", "secsignid-save-all-group", "true", "pwdAllowedValue", "false",
                    "passwordlessValue", "true", "twoStepValue", "false", "mailotpValue", "false", "totpValue", "false", "fidoValue", "true");
            assertEquals(true, answer.get("success"));
            assertTrue(before.containsKey("i13___group2;" + DIR));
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
        JSONArray users = new JSONArray(admin.get("/plugins/servlet/belvolixuserpicker?username=i13user").body());
        assertEquals(3, users.length());
        assertTrue(users.toString().contains("{\"id\":\"i13user2\",\"text\":\"I13 i13user2\"}"));
        JSONArray groups = new JSONArray(admin.get("/plugins/servlet/belvolixgrouppicker?groupname=i13%20gr").body());
        assertEquals(1, groups.length());
        assertEquals("i13 group2", groups.getJSONObject(0).get("id"));
        assertEquals(DIR, groups.getJSONObject(0).getLong("dirid"));
    }

    @Test
    public void passwordOnlyGroupIgnoresTheOtherFlags() throws Exception {
        assertEquals(true, saveGroup("i13group3", "true", "true", "true", "true", "true", "true").get("success"));
        assertEquals("100000", twoFA("i13group3"));
    }

    @Test
    public void pickersWithNoMatchReturnEmptyLists() throws Exception {
        TestHost admin = TestHost.as("admin");
        assertEquals("[]", admin.get("/plugins/servlet/belvolixuserpicker?username=i13nobody").body());
        assertEquals("[]", admin.get("/plugins/servlet/belvolixgrouppicker?groupname=i13nogroup").body());
    }
}
