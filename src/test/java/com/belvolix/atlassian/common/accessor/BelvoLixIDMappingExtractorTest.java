package com.belvolix.atlassian.common.accessor;

import static com.belvolix.TestHost.DIR;
import static com.belvolix.TestHost.dataAccessor;
import static com.belvolix.TestHost.directory;
import static com.belvolix.TestHost.user;
import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.belvolix.TestHost;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stubs.host.HostCrowdClient;
import stubs.host.HostDirectory;

/**
 * The mapping extractor's rules, through the data accessor the host's Spring context created.
 */
public class BelvoLixIDMappingExtractorTest {

    private static final long SECOND_DIR = 99005;

    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    @Test
    public void anIdIsADuplicateWhileAnotherUserOfAnyDirectoryHoldsIt() throws Exception {
        HostDirectory second = new HostDirectory(SECOND_DIR, "i5 second directory", DirectoryType.INTERNAL);
        TestHost.host().directories.addDirectory(second);
        user(directory(), "i5owner");
        user(second, "i5owner");
        user(second, "i5other");
        dataAccessor().saveBelvoLixIDForUserKey("i5owner", DIR, "i5-shared");

        assertArrayEquals(new Object[] { true, "i5owner" }, dataAccessor().checkDuplicates("i5-shared"));
        assertArrayEquals("case does not matter", new Object[] { true, "i5owner" }, dataAccessor().checkDuplicates("I5-Shared"));
        assertArrayEquals(new Object[] { false }, dataAccessor().checkDuplicates("i5-free"));
        assertArrayEquals("the owner's own ID", new Object[] { false }, dataAccessor().checkDuplicatesWithUserKey("i5-shared", DIR, "i5owner"));
        assertArrayEquals("the same name in another directory is another user", new Object[] { true, "i5owner" },
                dataAccessor().checkDuplicatesWithUserKey("i5-shared", SECOND_DIR, "i5owner"));
        assertEquals("i5owner:" + DIR, dataAccessor().getMappingKeyForBelvoLixID("i5-shared"));

        dataAccessor().saveBelvoLixIDForUserKey("i5other", SECOND_DIR, "i5-shared");
        assertArrayEquals(new Object[] { true, "i5other" }, dataAccessor().checkDuplicatesWithUserKey("i5-shared", DIR, "i5owner"));
    }

    @Test
    public void aRemoteCrowdDirectoryKeepsTheIdsThroughItsClient() throws Exception {
        HostDirectory remote = new HostDirectory(99006, "i5 remote crowd", DirectoryType.CROWD);
        remote.attributes.putAll(Map.of("crowd.server.url", "http://127.0.0.1:1/i5crowd", "application.name", "i5", "application.password", "i5"));
        HostCrowdClient.serve("http://127.0.0.1:1/i5crowd", remote);
        TestHost.host().directories.addDirectory(remote);
        user(remote, "i5remote");
        dataAccessor().saveBelvoLixIDForUserKey("i5remote", 99006, "i5-remote");

        assertEquals("i5-remote", remote.user("i5remote").getValue("secsignid"));
        assertEquals("i5-remote", dataAccessor().getBelvoLixIdStringForApplicationUserKey("i5remote", 99006));
        assertArrayEquals(new Object[] { true, "i5remote" }, dataAccessor().checkDuplicates("i5-remote"));
    }

    @Test
    public void groupSettingsLiveUnderTheLowerCaseNameWithBlanksEscaped() throws Exception {
        HostDirectory.HostGroup team = directory().addGroup("I5 Dev Team", "");
        directory().addGroup("I5 Plain", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("100000")));
        HashMap<String, BelvoLixID2FASettings> mapping = new HashMap<>();
        mapping.put("i5___dev___team;" + DIR, new BelvoLixID2FASettings("000010"));
        dataAccessor().save2FAGroupMappings(mapping);

        assertEquals("000010", team.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("000010", dataAccessor().get2FASettingsForGroup("I5 Dev Team", DIR).toString());
        assertEquals(Set.of("i5___dev___team;" + DIR), dataAccessor().get2FASettingsForGroups(List.of("I5 DEV TEAM;" + DIR)).keySet());
        Map<String, BelvoLixID2FASettings> withOptions = dataAccessor().getGroupMappingsWithOptions();
        assertEquals("000010", withOptions.get("i5___dev___team;" + DIR).toString());
        assertNull("password only is no option", withOptions.get("i5___plain;" + DIR));
        assertEquals("a group without settings, or none at all, allows the password only", "100000", dataAccessor().get2FASettingsForGroup("I5 Missing", DIR).toString());
    }

    @Test
    public void aUsersSettingsMergeItsGroupsWhileTheMethodIsEnabled() throws Exception {
        user(directory(), "i5merge");
        user(directory(), "i5alone");
        directory().addGroup("i5 mail", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("000100")));
        directory().addGroup("i5 totp fido", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("000011")));
        directory().addGroup("i5 none", "");
        for (String group : List.of("i5 mail", "i5 totp fido", "i5 none"))
            directory().group(group).addMember("i5merge");

        assertEquals("000111", dataAccessor().get2FASettingsFromUserKey("i5merge", DIR).toString());
        assertEquals("100000", dataAccessor().get2FASettingsFromUserKey("i5alone", DIR).toString());
        TestHost.setting(TOTPAuthEnabledKey, "false");
        assertEquals("000101", dataAccessor().get2FASettingsFromUserKey("i5merge", DIR).toString());
    }

    @Test
    public void trustedDevicesMatchTokenAndAgentUntilTheTrustDurationEnds() throws Exception {
        HostDirectory.HostUser user = user(directory(), "i5trust");
        BelvoLixIDTrustDeviceToken token = dataAccessor().createTrustDeviceToken("i5trust", DIR, "Mozilla|5.0");
        assertEquals(token, dataAccessor().getTrustDeviceToken("i5trust", DIR, token.getToken(), "Mozilla|5.0"));
        assertNull(dataAccessor().getTrustDeviceToken("i5trust", DIR, token.getToken(), "Chrome"));
        assertNull(dataAccessor().getTrustDeviceToken("i5trust", DIR, "other", "Mozilla|5.0"));

        BelvoLixIDTrustDeviceToken old = new BelvoLixIDTrustDeviceToken("old", "Chrome", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        Set<String> values = new HashSet<>(user.getValues(TRUSTDEVICETOKEN));
        values.addAll(Set.of(old.getSerializableString(), "unreadable"));
        user.storeAttributes(Map.of(TRUSTDEVICETOKEN, values));
        assertEquals(List.of(token), dataAccessor().getAllTrustDeviceTokens("i5trust", DIR));
        assertNull(dataAccessor().getTrustDeviceToken("i5trust", DIR, "old", "Chrome"));
        TestHost.setting(TrustDeviceDurationKey, "32");
        assertEquals(old, dataAccessor().getTrustDeviceToken("i5trust", DIR, "old", "Chrome"));
    }

    @Test
    public void changeToOneAttributeTurnsLegacyValuesIntoOneAttribute() throws Exception {
        HostDirectory.HostGroup legacy = directory().addGroup("I5 Legacy", "");
        legacy.storeAttributes(Map.of(PASSWORDLESSVALUEKEY, Set.of("activate"), TOTPVALUEKEY, Set.of("activate"), MAILOTPVALUEKEY, Set.of("deactivate")));
        HostDirectory.HostGroup converted = directory().addGroup("i5 converted", "");
        converted.storeAttributes(Map.of(TWOSTEPVALUEKEY, Set.of("activate"), TWOFASETTINGSVALUEKEY, Set.of("000100")));
        HostDirectory.HostUser user = user(directory(), "i5legacy");
        user.storeAttributes(Map.of(MAILOTPACTIVEVALUEKEY, Set.of("true"), TOTPACTIVEVALUEKEY, Set.of("false"), "secsignid", Set.of("i5-legacy")));

        dataAccessor().changeToOneAttribute();
        assertEquals("010010", legacy.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("converted before", "000100", converted.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("two-step from the ID, mail OTP from its flag", "1100", user.getValue(ACTIVATEDSETTINGSVALUEKEY));
    }
}
