/*
 * Exercises the setup wizard servlet one step at a time as a freshly made administrator. Each step
 * is an action field with an empty value plus its own fields, and the result is read back through
 * BelvoLixIDCommonStaticAccessor or the raw settings map. Because the host is shared, saveSettings
 * records every key the wizard may write before each test, and restoreSettings puts them back
 * afterwards. The steps covered are server choice, cloud registration, method switches, auto-ID
 * policy, external access, sync, method groups, admin ID linking, import from a peer, finishing,
 * refusal of non-admins, and refusal of bad input without side effects.
 */
package com.belvolix.atlassian.common.servlet;

import static com.belvolix.TestHost.DIR;
import static com.belvolix.TestHost.closedPort;
import static com.belvolix.TestHost.dataAccessor;
import static com.belvolix.TestHost.directory;
import static com.belvolix.TestHost.host;
import static com.belvolix.TestHost.settings;
import static com.belvolix.TestHost.storedId;
import static com.belvolix.TestHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvolix.TestHost;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BelvoLixIDTutorialServletTest
{
    private static final String WIZARD = "/plugins/servlet/belvolixtutorial";

    /** Every global setting the wizard may write, restored after each test as the host is shared. */
    @Before
    public void saveSettings() throws Exception
    {
        // Uses reflection over the constants class: every public String field whose name ends in
        // Key is read as a setting key and kept. The two group-migration flags are then added by
        // name.
        for (Field field : BelvoLixIDCommonConstants.class.getFields())
            if (field.getName().endsWith("Key") && field.getType() == String.class)
                TestHost.keepSetting((String) field.get(null));
        for (String key : List.of("fixFor4_5_0_groups_started", "fixFor4_5_0_groups_done"))
            TestHost.keepSetting(key);
    }

    @After
    public void restoreSettings() throws Exception
    {
        TestHost.restoreSettings();
    }

    /** A new admin of the seed directory, logged in. */
    private static TestHost admin(String name) throws Exception
    {
        // The new user joins crowd-administrators before the client logs in as that user.
        // nonAdminsAreRefused shows what a client without this membership gets.
        user(directory(), name);
        directory().group("crowd-administrators").addMember(name);
        return TestHost.as(name);
    }

    private static JSONObject post(TestHost client, String... params) throws Exception
    {
        // Params alternate between name and value. The first pair names the wizard step with an
        // empty value, as in "server", "". The answer is parsed as a single JSON object.
        return client.postJson(WIZARD, params);
    }

    @Test
    public void ownServerIsTestedAndSavedWithThePinAccount() throws Exception
    {
        // Clears the stored URL first, so the check below can only pass if the posted URL was
        // saved.
        BelvoLixIDCommonStaticAccessor.saveServerUrl("");
        String url = host().idServer.getUrl();
        assertTrue(post(admin("dave"), "server", "", "serverURL", url, "useFallback", "false", "ownPinAccount", "true",
                "pinAccountUser", "account", "pinAccountPassword", "secret").getBoolean("success"));
        assertEquals(url, BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl());
        assertEquals("account", BelvoLixIDCommonStaticAccessor.getPluginPinAccountName());
        assertEquals("secret", BelvoLixIDCommonStaticAccessor.getPluginPinAccountPassword());
    }

    @Test
    public void cloudRegistersThePluginAndStoresItsPinAccount() throws Exception
    {
        // Deleting the pin account first means the later REST check can only run with an account
        // that the cloud step stored.
        BelvoLixIDCommonStaticAccessor.deletePinAccount();
        assertTrue(post(admin("dave"), "serverQuestion", "", "serviceName", "Example Service", "companyName", "Example Company", "ownServer", "false")
                .getBoolean("success"));
        // Choosing the cloud leaves the ID server URL option stored as an empty string, while
        // company and service names are saved.
        assertEquals("", settings().get(BelvoLixIDCommonConstants.IDServerUrlOptionsKey));
        assertEquals("Example Company", BelvoLixIDCommonStaticAccessor.getCompanyName());
        assertEquals("Example Service", BelvoLixIDCommonStaticAccessor.getServiceName());
        // the stand-in answers an unknown account with 401, so this call shows the stored account is the registered one
        assertFalse(BelvoLixIDServerRESTConnector.checkBelvoLixID("nobody"));
    }

    @Test
    public void globalMethodsAreSwitched() throws Exception
    {
        // Each method flag is saved on its own; the five values alternate true and false so that a
        // swap of any two would show.
        assertTrue(post(admin("dave"), "methods", "", "passwordless", "true", "belvolix", "false", "fido", "true", "totp", "false", "mailotp", "true")
                .getBoolean("success"));
        assertTrue(BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());
        assertFalse(BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled());
        assertTrue(BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled());
        assertFalse(BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled());
        assertTrue(BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled());
    }

    @Test
    public void autoIdPolicyAndUserChoicesAreSaved() throws Exception
    {
        // two flags in one request: two answers one after the other
        assertEquals("{\"success\":true}{\"success\":true}", admin("dave").post(WIZARD, "autoid", "", "fillUsername", "true", "fillMail", "false",
                "fillPattern", "true", "pattern", "%username%-x", "alreadyExisting", "", "allowUserCreate", "true", "allowUserExisting", "false").body());
        // The pattern %username%-x is accepted here. Compare the pattern abc, which is refused in
        // badInputIsRefusedAndNothingSaved.
        assertTrue(BelvoLixIDCommonStaticAccessor.getAutoFillUsername());
        assertFalse(BelvoLixIDCommonStaticAccessor.getAutoFillMail());
        assertTrue(BelvoLixIDCommonStaticAccessor.getAutoFillPattern());
        assertTrue(BelvoLixIDCommonStaticAccessor.getAllowUserCreate());
        assertFalse(BelvoLixIDCommonStaticAccessor.getAllowUserExisting());
    }

    @Test
    public void externalAccessIsRestricted() throws Exception
    {
        assertTrue(post(admin("dave"), "extern", "", "disableBasicAuth", "true", "disableAccessToken", "false").getBoolean("success"));
        assertTrue(BelvoLixIDCommonStaticAccessor.isBasicAuthDisabled());
        assertFalse(BelvoLixIDCommonStaticAccessor.isAccessTokenDisabled());
    }

    @Test
    public void syncFlagsAreSaved() throws Exception
    {
        // Two steps in one request again. Only the stored flags are checked, not the body.
        admin("dave").post(WIZARD, "activateSynch", "", "synchronizable", "true", "activateSynchWrite", "", "synchronizableWrite", "false");
        assertTrue(BelvoLixIDCommonStaticAccessor.isSynchronizable());
        assertFalse(BelvoLixIDCommonStaticAccessor.isSynchronizableWrite());
    }

    @Test
    public void methodGroupsAreCreatedWithTheirSettings() throws Exception
    {
        assertTrue(post(admin("dave"), "groupQuestion", "", "createGroups", "true").getBoolean("success"));
        // The lookup results are not used; the test relies on each of the five lookups succeeding.
        for (String group : List.of("PasswordlessAllowed", "2SASecSignIDAllowed", "2SAMailOTPAllowed", "2SATOTPAllowed", "2SAFIDOAllowed"))
            host().directories.findGroupByName(DIR, group);
        assertTrue(BelvoLixIDCommonStaticAccessor.getGroupsCreated());
        // Mapping keys are the lower-cased group name, a semicolon and the directory id. The FIDO
        // group's stored options read 000001.
        assertEquals("000001", dataAccessor().getGroupMappingsWithOptions().get("2safidoallowed;" + DIR).toString());
    }

    @Test
    public void adminJoinsMethodGroupsAndReadsTheirState() throws Exception
    {
        // Passwordless and TOTP are enabled beforehand. The two add-admin fields, sent in one
        // request, put the admin into those method groups, so get-data-for-admin reports both
        // methods and not two-step.
        BelvoLixIDCommonStaticAccessor.savePasswordlessEnabled(true);
        BelvoLixIDCommonStaticAccessor.saveTOTPEnabled(true);
        TestHost admin = admin("erin");
        post(admin, "groupQuestion", "", "createGroups", "true");
        admin.post(WIZARD, "add-admin-to-passwordless", "", "add-admin-to-totp", "");
        assertTrue(dataAccessor().findGroupMembersUsernames(DIR, "2SATOTPAllowed").contains("erin"));
        JSONObject data = post(admin, "get-data-for-admin", "");
        assertTrue(data.getBoolean("ispwdless") && data.getBoolean("istotp"));
        assertFalse(data.getBoolean("istwostep"));
        assertTrue(post(admin, "check-admin-secsignid", "").getBoolean("isInBelvoLixGroups"));
        assertTrue(post(admin, "get-groups-with-options", "").getJSONObject("mappings").has("passwordlessallowed;" + DIR));
    }

    @Test
    public void adminLinksAnExistingOrACreatedId() throws Exception
    {
        TestHost admin = admin("frank");
        BelvoLixIDServerRESTConnector.createBelvoLixID("existing", null);
        // admin-save-already-id links an ID the ID server already has. admin-save-created-id then
        // replaces it, so storedId reads the newer ID.
        assertTrue(post(admin, "admin-save-already-id", "", "wishID", "existing").getBoolean("success"));
        assertEquals("existing", storedId("frank"));
        assertTrue(post(admin, "admin-save-created-id", "", "wishID", "created").getBoolean("success"));
        assertEquals("created", storedId("frank"));
    }

    @Test
    public void settingsAreImportedFromAnotherAddOn() throws Exception
    {
        BelvoLixIDCommonStaticAccessor.saveCompanyName("Peer Company");
        TestHost admin = admin("dave");
        // The code comes from this same host, and addon-base-url points at its own base URL, so
        // the host serves as its own peer.
        String otp = TestHost.sharingCode();
        // Removing UserChangeKey first lets the last check show that the import fills in an unset
        // setting.
        settings().remove(BelvoLixIDCommonConstants.UserChangeKey);
        JSONObject answer = post(admin, "getsharedsettings", "", "addon-base-url", host().baseUrl, "otp", otp);
        assertTrue(answer.getBoolean("success"));
        assertEquals("Peer Company", answer.getJSONObject("importedData").getString(BelvoLixIDCommonConstants.CompanyNameKey));
        assertEquals(BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled(), answer.getBoolean("passwordlessEnabled"));
        // an unset setting is now stored with the peer's value
        assertEquals(answer.getJSONObject("importedData").getString(BelvoLixIDCommonConstants.UserChangeKey), settings().get(BelvoLixIDCommonConstants.UserChangeKey));
    }

    @Test
    public void finishingMarksTheWizardDone() throws Exception
    {
        // tutDone clears the first-start flag and also marks the groups migration as done.
        assertTrue(post(admin("dave"), "tutDone", "").getBoolean("success"));
        assertFalse(BelvoLixIDCommonStaticAccessor.getFirstStart());
        assertEquals("true", settings().get("fixFor4_5_0_groups_done"));
    }

    @Test
    public void nonAdminsAreRefused() throws Exception
    {
        // First start is set beforehand, so the last check shows that the refused tutDone calls
        // changed nothing. The loop covers a logged-in non-admin and a client with no user.
        BelvoLixIDCommonStaticAccessor.saveFirstStart(true);
        for (String user : new String[] {"alice", null})
        {
            JSONObject answer = post(TestHost.as(user), "tutDone", "");
            assertFalse(answer.getBoolean("success"));
            assertEquals("User not authorized", answer.getString("errormsg"));
        }
        assertTrue(BelvoLixIDCommonStaticAccessor.getFirstStart());
    }

    @Test
    public void badInputIsRefusedAndNothingSaved() throws Exception
    {
        TestHost admin = admin("dave");
        // A closed local port gives a URL that cannot be reached, so the server step fails and the
        // previously stored URL stays.
        assertFalse(post(admin, "server", "", "serverURL", "http://127.0.0.1:" + closedPort()).getBoolean("success"));
        assertEquals(host().idServer.getUrl(), BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl());

        BelvoLixIDCommonStaticAccessor.saveAutoFillUsername(false);
        // fillUsername was stored false before the request. The failed autoid step must leave it
        // false even though it was sent as true.
        assertFalse(post(admin, "autoid", "", "fillUsername", "true", "fillPattern", "true", "pattern", "abc").getBoolean("success"));
        assertFalse(BelvoLixIDCommonStaticAccessor.getAutoFillUsername());

        user(directory(), "grace");
        // grace already holds taken, so linking it for dave fails and dave stays without a stored
        // ID.
        dataAccessor().saveBelvoLixIDForUserKey("grace", DIR, "taken");
        assertFalse(post(admin, "admin-save-already-id", "", "wishID", "taken").getBoolean("success"));
        assertNull(storedId("dave"));
    }
}
