/*
 * Tests the static settings accessor without a running host. Before each test,
 * TestHost.standaloneSettings installs a fresh in-memory map behind the accessor, with a resolver
 * that answers each text with its key. The tests can therefore read and write stored settings
 * directly, and no test inherits another's values.
 */
package com.belvolix.atlassian.common.accessor;

import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvolix.TestHost;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class BelvoLixIDCommonStaticAccessorTest {

    /**
     * The map behind the accessor. Putting a value here sets a setting directly, without the
     * accessor's save methods.
     */
    private Map<String, Object> store;

    @Before
    public void setUp() {
        store = TestHost.standaloneSettings();
    }

    @Test
    public void cloudServerIsUsedWhileNoOwnServerIsSet() {
        // A fresh, empty store has no server URL, which counts as using the cloud.
        assertTrue(BelvoLixIDCommonStaticAccessor.isUsingCloudServer());

        // the tutorial stores "" for the cloud
        BelvoLixIDCommonStaticAccessor.saveServerUrl("");
        assertTrue(BelvoLixIDCommonStaticAccessor.isUsingCloudServer());
        assertEquals(DefaultBelvoLixIDServer, BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl());
        // Any non-empty URL of one's own turns the cloud off.
        BelvoLixIDCommonStaticAccessor.saveServerUrl("http://127.0.0.1:8990");
        assertFalse(BelvoLixIDCommonStaticAccessor.isUsingCloudServer());
    }

    @Test
    public void illegalCharactersAndCompanyPartOfIds() {
        // Underscore, dot, digits, @ and hyphen are allowed, while a comma, a space or null counts
        // as illegal.
        assertFalse(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters("max_mustermann.1@acme-corp"));
        assertTrue(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters("a,b"));
        assertTrue(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters("max mustermann"));
        assertTrue(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(null));

        BelvoLixIDCommonStaticAccessor.saveCompanyName("ACME Corp@Home");
        // Example: "ACME Corp@Home" is lowercased and loses its space and @, which gives
        // "acmecorphome".
        assertEquals("acmecorphome", BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
    }

    @Test
    public void usersAreObservedThroughTheirGroups() {
        assertFalse(BelvoLixIDCommonStaticAccessor.isUserObserved(Arrays.asList("staff;2")));
        // Entries are separated by commas. The match ignores the case of the part before the
        // semicolon ("Staff;2" matches "staff;2") but needs the part after it to be equal, so
        // "staff;1" is not observed.
        store.put(ObserveGroupKey, "admins;1,Staff;2");
        assertTrue(BelvoLixIDCommonStaticAccessor.isUserObserved(Arrays.asList("dev;1", "staff;2")));
        assertFalse(BelvoLixIDCommonStaticAccessor.isUserObserved(Arrays.asList("staff;1")));
    }

    @Test
    public void sharedSettingsGoToAnotherAddOnWithAOneTimeCode() throws Exception {
        BelvoLixIDCommonStaticAccessor.createAndStoreOTPForSharingSettings();
        // A wrong code is rejected, and the code returned by the latest call is accepted.
        assertFalse(BelvoLixIDCommonStaticAccessor.checkOTPForSharingSettings("wrong"));
        String otp = BelvoLixIDCommonStaticAccessor.createAndStoreOTPForSharingSettings();
        assertTrue(BelvoLixIDCommonStaticAccessor.checkOTPForSharingSettings(otp));

        BelvoLixIDCommonStaticAccessor.saveCompanyName("acme");
        BelvoLixIDCommonStaticAccessor.saveTOTPEnabled(false);
        BelvoLixIDCommonStaticAccessor.saveServerUrl("http://127.0.0.1:8990");
        BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] { "acct", "secret" });
        JSONObject shared = BelvoLixIDCommonStaticAccessor.getSettingsToShare();
        assertFalse(shared.getBoolean(ShareTOTPEnabledKey));
        // FIDO was never saved, so the shared value shows its default of true.
        assertTrue(shared.getBoolean(ShareFIDOEnabledKey));
        // Dropping the login color shows what the receiving side does with a key that is absent.
        shared.remove(ShareLoginColorKey);

        // A second fresh store plays the receiving add-on. Its login color is preset to #000000 so
        // the assertion below proves that an absent key resets to the default instead of keeping
        // the local value.
        store = TestHost.standaloneSettings();
        store.put(LoginColorKey, "#000000");
        // saveSettingsFromJSON expects the settings wrapped in an object with a success flag.
        BelvoLixIDCommonStaticAccessor.saveSettingsFromJSON(new JSONObject().put("success", true).put("settings", shared));
        assertEquals("acme", BelvoLixIDCommonStaticAccessor.getCompanyName());
        assertFalse(BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled());
        assertEquals("http://127.0.0.1:8990", BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl());
        assertEquals("a missing setting takes its default", DefaultLoginColor, BelvoLixIDCommonStaticAccessor.getLoginColor());
        assertFalse("the PIN account is not shared", BelvoLixIDCommonStaticAccessor.hasPluginPinAccount());
        // The change map holds values as strings, so false appears as "false".
        assertEquals("false", BelvoLixIDCommonStaticAccessor.getChangeMapFromJSON(shared).get(TOTPAuthEnabledKey));
    }

    @Test
    public void pinAccountIsStoredEncryptedAndReadBack() throws Exception {
        assertFalse(BelvoLixIDCommonStaticAccessor.hasPluginPinAccount());
        assertNull(BelvoLixIDCommonStaticAccessor.getPluginPinAccountPassword());

        BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] { "acct", "secret" });
        assertTrue(BelvoLixIDCommonStaticAccessor.hasPluginPinAccount());
        // The stored password is a list of at least 32 integers, each ending in a semicolon, not
        // the plain text.
        assertTrue(((String) store.get(PinAccountPasswordKey)).matches("(-?\\d+;){32,}"));
        Object stored = store.get(PinAccountPasswordKey);
        BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] { "acct", "secret" });
        assertNotEquals("a fresh init vector each time", stored, store.get(PinAccountPasswordKey));
        assertEquals("acct", BelvoLixIDCommonStaticAccessor.getPluginPinAccountName());
        assertEquals("secret", BelvoLixIDCommonStaticAccessor.getPluginPinAccountPassword());

        // Three numbers fall short of the stored format above, so reading them back cannot yield a
        // password.
        store.put(PinAccountPasswordKey, "1;2;3;");
        assertNull("an unreadable password counts as none", BelvoLixIDCommonStaticAccessor.getPluginPinAccountPassword());

        // After deletion the accessor reports no PIN account again.
        BelvoLixIDCommonStaticAccessor.deletePinAccount();
        assertFalse(BelvoLixIDCommonStaticAccessor.hasPluginPinAccount());
    }
}
