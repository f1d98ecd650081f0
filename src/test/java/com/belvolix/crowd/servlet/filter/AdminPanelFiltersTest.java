/*
 * HTTP tests of the panels the plug-in adds to the host's admin console pages: user view, group
 * members, add-user, and the console-home notice about a missing PIN account. dave and his
 * membership in group policy are set up once for the class. The settings a test changes are
 * restored after each test.
 */
package com.belvolix.crowd.servlet.filter;

import static com.belvolix.TestHost.DIR;
import static com.belvolix.TestHost.dataAccessor;
import static com.belvolix.TestHost.directory;
import static com.belvolix.TestHost.setting;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvolix.TestHost;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.host.HostDirectory;

public class AdminPanelFiltersTest {

    @BeforeClass
    public static void users() throws Exception {
        HostDirectory dir = directory();
        dir.addUser("dave", "Dave Davis", "dave@example.com", "dave");
        // Makes dave a member of policy, whose login methods show up on his page.
        dir.addGroup("policy", "").addMember("dave");
    }

    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    /** Cloud server after the first start, with no PIN account: the case the front-page notice is for. */
    private static void pinAccountMissing() throws Exception {
        // Cloud server after the first start with no PIN user, the setup for which admins see the
        // notice.
        setting("com.belvolix.firststart", "false");
        setting("com.belvolix.idserverurl", "");
        setting("com.belvolix.pinuser", null);
    }

    private static String group(String name) throws Exception {
        // Fetches the members page for the named group in directory DIR, as admin.
        return TestHost.as("admin").get("/console/secure/group/viewmembers.action?groupName=" + name + "&directoryID=" + DIR).body();
    }

    @Test
    public void viewUserPageGetsThePanel() throws Exception {
        dataAccessor().saveBelvoLixIDForUserKey("dave", DIR, "dave-id");
        // Stores the group's login methods as "000010", which the group and user pages then show
        // as TOTP enabled.
        directory().group("policy").storeAttributes(Map.of("belvolix.twofa", Set.of("000010")));
        // A group named with an ampersand checks link escaping, expected below as groupName=r%26d
        // followed by &amp;.
        directory().addGroup("R&D", "").storeAttributes(Map.of("belvolix.twofa", Set.of("000010")));
        directory().group("R&D").addMember("dave");
        // dave's own activated methods "0010" are expected to show TOTP as yes in both columns.
        dataAccessor().save2FAActivatedSettingsForUserKey("dave", DIR, new BelvoLixID2FAActivatedSettings("0010"));

        String page = TestHost.as("admin").get("/console/secure/user/view!execute.action?name=dave&directoryID=" + DIR).body();
        assertTrue(page, page.contains("Display name: Dave Davis"));
        assertTrue(page.contains("<h3>BelvoLix ID of dave</h3>"));
        assertTrue(page.contains("BelvoLix IDs: dave-id"));
        assertTrue(page.contains("<td>Authenticator app (TOTP)</td><td>yes</td><td>yes</td>"));
        assertTrue(page.contains(">policy</a>"));
        assertTrue(page.contains("groupName=r%26d&amp;"));
        // The panel has to be inserted before the closing body tag.
        assertTrue(page.indexOf("belvolix-userinfo") < page.indexOf("</body>"));
    }

    @Test
    public void viewGroupPageShowsTheGroupsMethods() throws Exception {
        directory().group("policy").storeAttributes(Map.of("belvolix.twofa", Set.of("000010")));
        String page = group("policy");
        assertTrue(page, page.contains("<h1>Group policy</h1>"));
        assertTrue(page.contains("BelvoLix ID login methods of group policy"));
        assertTrue(page.contains("name=\"totpValue\" value=\"true\" checked"));
        // Password login is unchecked, because the input ends right after value="true".
        assertTrue(page.contains("name=\"pwdAllowedValue\" value=\"true\">"));
    }

    @Test
    public void addUserPageGetsTheIdFields() throws Exception {
        // Query parameters prefill the ID fields, with pwdAllowed=on showing as a checked box.
        String page = TestHost.as("admin").get("/console/secure/user/add.action?secsignid=new-id&pwdAllowed=on&idMethod=1").body();
        int panel = page.indexOf("<fieldset id=\"belvolix-adduser\">");
        // The fieldset must come after the display-name field and before the page's last closing
        // form tag, so its fields are submitted with the form.
        assertTrue(page, panel > page.indexOf("name=\"displayName\"") && panel < page.lastIndexOf("</form>"));
        assertTrue(page.contains("name=\"secsignid\" value=\"new-id\""));
        assertTrue(page.contains("name=\"idMethod\" value=\"1\""));
        assertTrue(page.contains("name=\"pwdAllowed\" value=\"true\" checked"));
    }

    @Test
    public void consoleHomeShowsAdminsTheMissingPinAccount() throws Exception {
        pinAccountMissing();
        String page = TestHost.as("admin").get("/console/secure/console.action").body();
        assertTrue(page, page.contains("the plug-in has no PIN account"));
        // The notice element must come before the closing body tag.
        assertTrue(page.indexOf("belvolix-frontpage") < page.indexOf("</body>"));
    }

    @Test
    public void nonAdminGetsNoFrontPageNotice() throws Exception {
        pinAccountMissing();
        String page = TestHost.as("carol").get("/console/secure/console.action").body();
        // Confirms that carol is logged in, so the missing notice comes from her not being an
        // admin.
        assertTrue(page, page.contains("Logged in as carol"));
        assertFalse(page.contains("belvolix-frontpage"));
    }
}
