/*
 * Exercises the data accessor that maps users and groups to IDs and two-factor settings, running
 * against the test host's directories, users and stored attributes. Each test builds users or
 * groups through TestHost helpers and writes through dataAccessor() or straight into attributes.
 * It then reads back through both the accessor and the raw attributes to check that the two sides
 * agree. Settings are six-digit strings of 0 and 1 that merge and convert as the tests trace, and
 * a group key is the normalised name, a semicolon and the directory id.
 */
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

    /**
     * Directory id of the second internal directory in the duplicate test, distinct from DIR so
     * one user name can exist in both.
     */
    private static final long SECOND_DIR = 99005;

    @After
    public void restoreSettings() throws Exception {
        // Resets host settings after each test, because later tests change the TOTP switch and the
        // trust duration, and the next test would otherwise inherit those values.
        TestHost.restoreSettings();
    }

    @Test
    public void anIdIsADuplicateWhileAnotherUserOfAnyDirectoryHoldsIt() throws Exception {
        HostDirectory second = new HostDirectory(SECOND_DIR, "Second directory", DirectoryType.INTERNAL);
        TestHost.host().directories.addDirectory(second);
        user(directory(), "owner");
        // The same user name in the second directory is a different user, so the directory id
        // takes part in every identity check below.
        user(second, "owner");
        user(second, "other");
        dataAccessor().saveBelvoLixIDForUserKey("owner", DIR, "shared");

        // A hit comes back as a two-element array of true and the holding user's name; a miss is a
        // one-element array holding only false.
        assertArrayEquals(new Object[] { true, "owner" }, dataAccessor().checkDuplicates("shared"));
        assertArrayEquals("case does not matter", new Object[] { true, "owner" }, dataAccessor().checkDuplicates("Shared"));
        assertArrayEquals(new Object[] { false }, dataAccessor().checkDuplicates("free"));
        // Passing the holder's own name and directory excludes that holder, so the check looks at
        // other users only.
        assertArrayEquals("the owner's own ID", new Object[] { false }, dataAccessor().checkDuplicatesWithUserKey("shared", DIR, "owner"));
        assertArrayEquals("the same name in another directory is another user", new Object[] { true, "owner" },
                dataAccessor().checkDuplicatesWithUserKey("shared", SECOND_DIR, "owner"));
        // The mapping key joins user key and directory id with a colon, here "owner:" followed by
        // DIR.
        assertEquals("owner:" + DIR, dataAccessor().getMappingKeyForBelvoLixID("shared"));

        // Once a second user also holds the ID, the check for the first user reports that second
        // holder instead of false.
        dataAccessor().saveBelvoLixIDForUserKey("other", SECOND_DIR, "shared");
        assertArrayEquals(new Object[] { true, "other" }, dataAccessor().checkDuplicatesWithUserKey("shared", DIR, "owner"));
    }

    @Test
    public void aRemoteCrowdDirectoryKeepsTheIdsThroughItsClient() throws Exception {
        HostDirectory remote = new HostDirectory(99006, "Remote directory", DirectoryType.CROWD);
        // The attributes give the Crowd client a server URL and application credentials;
        // HostCrowdClient.serve binds that same URL to the stub directory, which is why the saved
        // ID then shows up on it.
        remote.attributes.putAll(Map.of("crowd.server.url", "http://127.0.0.1:1/remote", "application.name", "remote", "application.password", "remote"));
        HostCrowdClient.serve("http://127.0.0.1:1/remote", remote);
        TestHost.host().directories.addDirectory(remote);
        user(remote, "remote");
        dataAccessor().saveBelvoLixIDForUserKey("remote", 99006, "remote-id");

        // The ID is read straight from the remote user's "secsignid" attribute on the stub
        // directory, and the accessor reads the same value back through the client.
        assertEquals("remote-id", remote.user("remote").getValue("secsignid"));
        assertEquals("remote-id", dataAccessor().getBelvoLixIdStringForApplicationUserKey("remote", 99006));
        assertArrayEquals(new Object[] { true, "remote" }, dataAccessor().checkDuplicates("remote-id"));
    }

    @Test
    public void groupSettingsLiveUnderTheLowerCaseNameWithBlanksEscaped() throws Exception {
        HostDirectory.HostGroup team = directory().addGroup("Dev Team", "");
        // A group whose stored settings are "100000", used to show that password-only groups are
        // left out of the options map.
        directory().addGroup("Plain", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("100000")));
        HashMap<String, BelvoLixID2FASettings> mapping = new HashMap<>();
        // The key is "Dev Team" lower-cased with its blank written as three underscores, then a
        // semicolon and the directory id.
        mapping.put("dev___team;" + DIR, new BelvoLixID2FASettings("000010"));
        dataAccessor().save2FAGroupMappings(mapping);

        // Saving the mapping writes the string onto the real "Dev Team" group, so the escaped key
        // resolves back to that group.
        assertEquals("000010", team.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("000010", dataAccessor().get2FASettingsForGroup("Dev Team", DIR).toString());
        // Requested keys are normalised as well: "DEV TEAM;" plus DIR comes back as "dev___team;"
        // plus DIR.
        assertEquals(Set.of("dev___team;" + DIR), dataAccessor().get2FASettingsForGroups(List.of("DEV TEAM;" + DIR)).keySet());
        Map<String, BelvoLixID2FASettings> withOptions = dataAccessor().getGroupMappingsWithOptions();
        assertEquals("000010", withOptions.get("dev___team;" + DIR).toString());
        assertNull("password only is no option", withOptions.get("plain;" + DIR));
        assertEquals("a group without settings, or none at all, allows the password only", "100000", dataAccessor().get2FASettingsForGroup("Missing", DIR).toString());
    }

    @Test
    public void aUsersSettingsMergeItsGroupsWhileTheMethodIsEnabled() throws Exception {
        user(directory(), "member");
        user(directory(), "loner");
        directory().addGroup("mail", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("000100")));
        directory().addGroup("totp fido", "").storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("000011")));
        directory().addGroup("none", "");
        for (String group : List.of("mail", "totp fido", "none"))
            directory().group(group).addMember("member");

        // Merging is per digit: "000100" from one group and "000011" from another give "000111",
        // and the group without settings adds nothing.
        assertEquals("000111", dataAccessor().get2FASettingsFromUserKey("member", DIR).toString());
        // A user in no group falls back to the password-only string.
        assertEquals("100000", dataAccessor().get2FASettingsFromUserKey("loner", DIR).toString());
        TestHost.setting(TOTPAuthEnabledKey, "false");
        // With TOTP switched off, the fifth digit drops out of the merge, turning "000111" into
        // "000101".
        assertEquals("000101", dataAccessor().get2FASettingsFromUserKey("member", DIR).toString());
    }

    @Test
    public void trustedDevicesMatchTokenAndAgentUntilTheTrustDurationEnds() throws Exception {
        HostDirectory.HostUser user = user(directory(), "trent");
        BelvoLixIDTrustDeviceToken token = dataAccessor().createTrustDeviceToken("trent", DIR, "Mozilla|5.0");
        assertEquals(token, dataAccessor().getTrustDeviceToken("trent", DIR, token.getToken(), "Mozilla|5.0"));
        // A lookup needs both the token value and the agent string to match; a different agent or
        // a different token gives null.
        assertNull(dataAccessor().getTrustDeviceToken("trent", DIR, token.getToken(), "Chrome"));
        assertNull(dataAccessor().getTrustDeviceToken("trent", DIR, "other", "Mozilla|5.0"));

        // A token built directly with a creation time 31 days before now, to test the age limit.
        BelvoLixIDTrustDeviceToken old = new BelvoLixIDTrustDeviceToken("old", "Chrome", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        Set<String> values = new HashSet<>(user.getValues(TRUSTDEVICETOKEN));
        // Adds the old token's serialised form and a string that is not a token to the existing
        // value, then stores the set back as the attribute.
        values.addAll(Set.of(old.getSerializableString(), "unreadable"));
        user.storeAttributes(Map.of(TRUSTDEVICETOKEN, values));
        // The listing keeps only the fresh token: under the default duration, both the unparsable
        // entry and the 31-day-old one are dropped.
        assertEquals(List.of(token), dataAccessor().getAllTrustDeviceTokens("trent", DIR));
        assertNull(dataAccessor().getTrustDeviceToken("trent", DIR, "old", "Chrome"));
        TestHost.setting(TrustDeviceDurationKey, "32");
        // With a trust duration of 32 days, the 31-day-old token falls inside the window and is
        // returned again.
        assertEquals(old, dataAccessor().getTrustDeviceToken("trent", DIR, "old", "Chrome"));
    }

    @Test
    public void changeToOneAttributeTurnsLegacyValuesIntoOneAttribute() throws Exception {
        HostDirectory.HostGroup legacy = directory().addGroup("Legacy", "");
        // Legacy form: one attribute per method holding "activate" or "deactivate" instead of one
        // settings string.
        legacy.storeAttributes(Map.of(PASSWORDLESSVALUEKEY, Set.of("activate"), TOTPVALUEKEY, Set.of("activate"), MAILOTPVALUEKEY, Set.of("deactivate")));
        HostDirectory.HostGroup converted = directory().addGroup("converted", "");
        converted.storeAttributes(Map.of(TWOSTEPVALUEKEY, Set.of("activate"), TWOFASETTINGSVALUEKEY, Set.of("000100")));
        HostDirectory.HostUser user = user(directory(), "legacy");
        user.storeAttributes(Map.of(MAILOTPACTIVEVALUEKEY, Set.of("true"), TOTPACTIVEVALUEKEY, Set.of("false"), "secsignid", Set.of("legacy-id")));

        dataAccessor().changeToOneAttribute();
        // The three legacy flags collapse into one string with two set digits, matching the two
        // "activate" values; the "deactivate" value sets none.
        assertEquals("010010", legacy.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("converted before", "000100", converted.getValue(TWOFASETTINGSVALUEKEY));
        assertEquals("two-step from the ID, mail OTP from its flag", "1100", user.getValue(ACTIVATEDSETTINGSVALUEKEY));
    }
}
