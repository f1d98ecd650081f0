package com.belvolix.atlassian.common.accessor;

import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.belvolix.TestHost;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.crowd.accessor.BelvoLixIDDataAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.host.HostCrowdClient;
import stubs.host.HostDirectory;

/**
 * The mapping extractor's rules, through the data accessor the host's Spring context created.
 */
public class BelvoLixIDMappingExtractorTest {

    private static final long DIR = 32769, SECOND_DIR = 99005;
    private static BelvoLixIDDataAccessor da;
    private static HostDirectory dir;

    @BeforeClass
    public static void setUp() throws Exception {
        da = TestHost.host().pluginContext.getBean(BelvoLixIDDataAccessor.class);
        dir = TestHost.host().directories.findDirectoryById(DIR);
    }

    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    private static HostDirectory.HostUser user(HostDirectory directory, String name) {
        return directory.addUser(name, name, name + "@example.com", name);
    }

    @Test
    public void anIdIsADuplicateWhileAnotherUserOfAnyDirectoryHoldsIt() throws Exception {
        HostDirectory second = new HostDirectory(SECOND_DIR, "i5 second directory", DirectoryType.INTERNAL);
        TestHost.host().directories.addDirectory(second);
        user(dir, "i5owner");
        user(second, "i5owner");
        user(second, "i5other");
        da.saveBelvoLixIDForUserKey("i5owner", DIR, "i5-shared");

        assertArrayEquals(new Object[] { true, "i5owner" }, da.checkDuplicates("i5-shared"));
        assertArrayEquals("case does not matter", new Object[] { true, "i5owner" }, da.checkDuplicates("I5-Shared"));
        assertArrayEquals(new Object[] { false }, da.checkDuplicates("i5-free"));
        assertArrayEquals("the owner's own ID", new Object[] { false }, da.checkDuplicatesWithUserKey("i5-shared", DIR, "i5owner"));
        assertArrayEquals("the same name in another directory is another user", new Object[] { true, "i5owner" },
                da.checkDuplicatesWithUserKey("i5-shared", SECOND_DIR, "i5owner"));
        assertEquals("i5owner:" + DIR, da.getMappingKeyForBelvoLixID("i5-shared"));

        da.saveBelvoLixIDForUserKey("i5other", SECOND_DIR, "i5-shared");
        assertArrayEquals(new Object[] { true, "i5other" }, da.checkDuplicatesWithUserKey("i5-shared", DIR, "i5owner"));
    }

    @Test
    public void aRemoteCrowdDirectoryKeepsTheIdsThroughItsClient() throws Exception {
        HostDirectory remote = new HostDirectory(99006, "i5 remote crowd", DirectoryType.CROWD);
        remote.attributes.putAll(Map.of("crowd.server.url", "http://127.0.0.1:1/i5crowd", "application.name", "i5", "application.password", "i5"));
        HostCrowdClient.serve("http://127.0.0.1:1/i5crowd", remote);
        TestHost.host().directories.addDirectory(remote);
        user(remote, "i5remote");
        da.saveBelvoLixIDForUserKey("i5remote", 99006, "i5-remote");

        assertEquals("i5-remote", remote.user("i5remote").getValue("secsignid"));
        assertEquals("i5-remote", da.getBelvoLixIdStringForApplicationUserKey("i5remote", 99006));
        assertArrayEquals(new Object[] { true, "i5remote" }, da.checkDuplicates("i5-remote"));
    }

    @Test
    public void groupSettingsLiveUnderTheLowerCaseNameWithBlanksEscaped() throws Exception {
        HostDirectory.HostGroup team = dir.addGroup("I5 Dev Team", "");
        dir.addGroup("I5 Plain", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("100000")));
        HashMap<String, BelvoLixID2FASettings> mapping = new HashMap<>();
        mapping.put("i5___dev___team;" + DIR, new BelvoLixID2FASettings("000010"));
        da.save2FAGroupMappings(mapping);

        assertEquals("000010", team.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("000010", da.get2FASettingsForGroup("I5 Dev Team", DIR).toString());
        assertEquals(Set.of("i5___dev___team;" + DIR), da.get2FASettingsForGroups(List.of("I5 DEV TEAM;" + DIR)).keySet());
        Map<String, BelvoLixID2FASettings> withOptions = da.getGroupMappingsWithOptions();
        assertEquals("000010", withOptions.get("i5___dev___team;" + DIR).toString());
        assertNull("password only is no option", withOptions.get("i5___plain;" + DIR));
        assertEquals("a group without settings, or none at all, allows the password only", "100000", da.get2FASettingsForGroup("I5 Missing", DIR).toString());
    }

    @Test
    public void aUsersSettingsMergeItsGroupsWhileTheMethodIsEnabled() throws Exception {
        user(dir, "i5merge");
        user(dir, "i5alone");
        dir.addGroup("i5 mail", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("000100")));
        dir.addGroup("i5 totp fido", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("000011")));
        dir.addGroup("i5 none", "");
        for (String group : List.of("i5 mail", "i5 totp fido", "i5 none"))
            dir.group(group).addMember("i5merge");

        assertEquals("000111", da.get2FASettingsFromUserKey("i5merge", DIR).toString());
        assertEquals("100000", da.get2FASettingsFromUserKey("i5alone", DIR).toString());
        TestHost.setting(TOTPAuthEnabledKey, "false");
        assertEquals("000101", da.get2FASettingsFromUserKey("i5merge", DIR).toString());
    }

    @Test
    public void trustedDevicesMatchTokenAndAgentUntilTheTrustDurationEnds() throws Exception {
        HostDirectory.HostUser user = user(dir, "i5trust");
        BelvoLixIDTrustDeviceToken token = da.createTrustDeviceToken("i5trust", DIR, "Mozilla|5.0");
        assertEquals(token, da.getTrustDeviceToken("i5trust", DIR, token.getToken(), "Mozilla|5.0"));
        assertNull(da.getTrustDeviceToken("i5trust", DIR, token.getToken(), "Chrome"));
        assertNull(da.getTrustDeviceToken("i5trust", DIR, "other", "Mozilla|5.0"));

        BelvoLixIDTrustDeviceToken old = new BelvoLixIDTrustDeviceToken("old", "Chrome", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        Set<String> values = new HashSet<>(user.getValues(TRUSTDEVICETOKEN));
        values.addAll(Set.of(old.getSerializableString(), "unreadable"));
        user.storeAttributes(Map.of(TRUSTDEVICETOKEN, values));
        assertEquals(List.of(token), da.getAllTrustDeviceTokens("i5trust", DIR));
        assertNull(da.getTrustDeviceToken("i5trust", DIR, "old", "Chrome"));
        TestHost.setting(TrustDeviceDurationKey, "32");
        assertEquals(old, da.getTrustDeviceToken("i5trust", DIR, "old", "Chrome"));
    }

    @Test
    public void changeToOneAttributeTurnsLegacyValuesIntoOneAttribute() throws Exception {
        HostDirectory.HostGroup legacy = dir.addGroup("I5 Legacy", "");
        legacy.storeAttributes(Map.of(PASSWORDLESSVALUEKEY, Set.of("activate"), TOTPVALUEKEY, Set.of("activate"), MAILOTPVALUEKEY, Set.of("deactivate")));
        HostDirectory.HostGroup converted = dir.addGroup("i5 converted", "");
        converted.storeAttributes(Map.of(TWOSTEPVALUEKEY, Set.of("activate"), TWOFASETTINGSVALUEKEY, Set.of("000100")));
        HostDirectory.HostUser user = user(dir, "i5legacy");
        user.storeAttributes(Map.of(MAILOTPACTIVEVALUEKEY, Set.of("true"), TOTPACTIVEVALUEKEY, Set.of("false"), "secsignid", Set.of("i5-legacy")));

        da.changeToOneAttribute();
        assertEquals("010010", legacy.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("converted before", "000100", converted.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("two-step from the ID, mail OTP from its flag", "1100", user.getValue(ACTIVATEDSETTINGSVALUEKEY));
    }
}
