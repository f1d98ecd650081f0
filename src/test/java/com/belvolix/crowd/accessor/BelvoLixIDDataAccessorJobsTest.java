/*
 * Tests the Crowd data accessor by calling its methods directly with request, response and session
 * proxies built here. The effects are checked on the host: its login cookie, user and group
 * attributes, audit log, mail outbox and plug-in settings. Some tests use the shared host's
 * accessor. Tests whose calls act on every user, group or setting run on a separate host started
 * by onSecondHost, which afterwards points the plug-in's static accessors back at the shared host.
 * A response proxy records each call in a map under the method name, so a test reads
 * sent.get("addCookie") or sent.get("sendRedirect").
 */
package com.belvolix.crowd.accessor;

import static com.belvolix.TestHost.DIR;
import static com.belvolix.TestHost.dataAccessor;
import static com.belvolix.TestHost.directory;
import static com.belvolix.TestHost.user;
import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.audit.AuditLogEventType;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.audit.AuditLogChangesetEntity;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.belvolix.TestHost;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.ao.BelvoLixIDAOWrapper;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.crowd.BelvoLixIDCrowdException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import stubs.host.HostApplicationManager;
import stubs.host.HostDirectory;
import stubs.host.HostPluginSettings;
import stubs.host.HostRunner;

/**
 * The data accessor the host's Spring context created, with requests and responses that
 * answer what these calls ask of them.
 */
public class BelvoLixIDDataAccessorJobsTest {

	@Test
	public void passwordLoginSetsTheSsoCookieTheHostAccepts() throws Exception {
		HostDirectory.HostUser user = user(directory(), "dave");
		// A wrong password and an unknown user both give failed. The third call succeeds with the
		// plain username field and spaces around the name.
		assertEquals("failed", dataAccessor().checkLoginWithUsernameAndPassword(request("belvolix_os_username", "dave", "belvolix_os_password", "wrong"), null, null));
		assertEquals("failed", dataAccessor().loginWithUsernameAndPassword(request("belvolix_os_username", "nobody", "belvolix_os_password", "x"), null, null));
		assertEquals("success", dataAccessor().checkLoginWithUsernameAndPassword(request("username", " dave ", "belvolix_os_password", "dave"), null, null));

		Map<String, Object> sent = new HashMap<>();
		// Only a real login writes to the response. The cookie it adds is then checked against the
		// host by assertHostAccepts.
		assertEquals("success", dataAccessor().loginWithUsernameAndPassword(request("belvolix_os_username", "dave", "belvolix_os_password", "dave"), response(sent), null));
		assertHostAccepts((Cookie) sent.get("addCookie"), "dave");

		// Once the user is flagged requiresPasswordChange, both calls give auth_error_type, even
		// with the right password.
		user.storeAttributes(Map.of("requiresPasswordChange", Set.of("true")));
		assertEquals("auth_error_type", dataAccessor().checkLoginWithUsernameAndPassword(request("belvolix_os_username", "dave", "belvolix_os_password", "dave"), null, null));
		assertEquals("auth_error_type", dataAccessor().loginWithUsernameAndPassword(request("belvolix_os_username", "dave", "belvolix_os_password", "dave"), null, null));
	}

	@Test
	public void loginWithoutPasswordNeedsInsecureAuthenticationAllowed() throws Exception {
		HostDirectory.HostUser user = user(directory(), "erin");
		// The crowd application is kept and written back in finally, because activateCrowdAccess
		// changes it on the shared host.
		HostApplicationManager applications = TestHost.host().hostContext.getBean(HostApplicationManager.class);
		Application before = applications.findByName("crowd");
		Map<String, Object> sent = new HashMap<>();
		try {
			// Until activateCrowdAccess sets insecureAuthenticationEnabled on the crowd
			// application, the password-less login throws and sends nothing.
			assertThrows(BelvoLixIDCrowdException.class, () -> dataAccessor().loginUserWithoutPassword(request(), response(sent), user));
			assertTrue(sent.isEmpty());

			dataAccessor().activateCrowdAccess();
			assertEquals("true", applications.findByName("crowd").getValue("insecureAuthenticationEnabled"));
			dataAccessor().loginUserWithoutPassword(request(), response(sent), user);
			assertHostAccepts((Cookie) sent.get("addCookie"), "erin");
		} finally {
			applications.update(before);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginWithoutPasswordFailsWithoutTheCrowdApplication() throws Exception {
		HostDirectory.HostUser user = user(directory(), "karl");
		// Takes the crowd application out of the manager's private map by reflection and puts it
		// back in finally. While it is missing, the login throws ApplicationNotFoundException.
		Field field = HostApplicationManager.class.getDeclaredField("applications");
		field.setAccessible(true);
		Map<String, Application> applications = (Map<String, Application>) field.get(TestHost.host().hostContext.getBean(HostApplicationManager.class));
		Application crowd = applications.remove("crowd");
		try {
			assertThrows(ApplicationNotFoundException.class, () -> dataAccessor().loginUserWithoutPassword(request(), response(new HashMap<>()), user));
		} finally {
			applications.put("crowd", crowd);
		}
	}

	@Test
	public void redirectsStayOnTheHostAndLogoutClearsTheCookie() throws Exception {
		String base = TestHost.host().baseUrl;
		// A relative returnUrl is joined to the base URL, and a full URL on another host is
		// replaced by the base URL. os_destination behaves the same way, keeping a full URL on the
		// host as it is. With no parameter, the base URL is used.
		assertEquals(base + "/console/secure/console.action", redirect("returnUrl", "/console/secure/console.action"));
		assertEquals(base, redirect("returnUrl", "https://evil.example/steal"));
		assertEquals(base + "/plugins/servlet/belvolixprofile", redirect("os_destination", base + "/plugins/servlet/belvolixprofile"));
		assertEquals(base, redirect("os_destination", "https://evil.example/steal"));
		assertEquals(base, redirect());

		Map<String, Object> sent = new HashMap<>();
		// The not-authed redirect removes the /crowd context path from the request URI and passes
		// the rest as returnUrl to the login servlet.
		dataAccessor().sendRedirectForNotAuthed(request("getContextPath", "/crowd", "getRequestURI", "/crowd/plugins/servlet/belvolixprofile"), response(sent));
		assertEquals(base + "/plugins/servlet/secsignid?returnUrl=/plugins/servlet/belvolixprofile", sent.get("sendRedirect"));

		// os_destination fills both returnUrl and originalurl, and loginUrl is the base URL.
		Map<String, Object> context = dataAccessor().getAuthenticatorContextMap(request("os_destination", "/console/x"));
		assertEquals("/console/x", context.get("returnUrl"));
		assertEquals("/console/x", context.get("originalurl"));
		assertEquals(base, context.get("loginUrl"));

		// A browser with no user gets lena's login cookie put into its cookie store. The same sent
		// map is reused, so after logout addCookie holds the clearing cookie.
		TestHost browser = TestHost.as(null);
		user(directory(), "lena");
		dataAccessor().loginWithUsernameAndPassword(request("belvolix_os_username", "lena", "belvolix_os_password", "lena"), response(sent), null);
		setCookie(browser, (Cookie) sent.get("addCookie"));
		assertTrue(browser.get("/console/secure/console.action").body().contains("Logged in as lena"));

		assertTrue(dataAccessor().logoutUser(request(), response(sent)));
		Cookie cleared = (Cookie) sent.get("addCookie");
		// The clearing cookie keeps the login cookie's name with an empty value, on the same path,
		// with max age 0.
		assertEquals(HostRunner.COOKIE_NAME + "=", cleared.getName() + "=" + cleared.getValue());
		assertEquals("the path of the login's cookie", "/", cleared.getPath());
		assertEquals("removed at once", 0, cleared.getMaxAge());
		setCookie(browser, cleared);
		assertEquals("logged out: sent to the login page", 302, browser.get("/console/secure/console.action").statusCode());
	}

	/** Applies the cookie to the browser's store as a Set-Cookie header would (max age 0: removed). */
	private static void setCookie(TestHost browser, Cookie cookie) throws Exception {
		((CookieManager) browser.http.cookieHandler().orElseThrow()).put(URI.create(TestHost.host().baseUrl + "/"),
				Map.of("Set-Cookie", List.of(cookie.getName() + "=" + cookie.getValue() + "; Path=" + cookie.getPath() + "; Max-Age=" + cookie.getMaxAge())));
	}

	@Test
	public void trustedDevicesAndRememberedMethodsAreKeptOnTheUser() throws Exception {
		HostDirectory.HostUser user = user(directory(), "frank");
		// Each token is stored on the user as its serializable string in the TRUSTDEVICETOKEN
		// attribute. A single token is looked up by its value together with its user agent.
		BelvoLixIDTrustDeviceToken firefox = dataAccessor().createTrustDeviceToken("frank", DIR, "Firefox");
		BelvoLixIDTrustDeviceToken safari = dataAccessor().createTrustDeviceToken("frank", DIR, "Safari");
		assertEquals(Set.of(firefox.getSerializableString(), safari.getSerializableString()), user.getValues(TRUSTDEVICETOKEN));
		assertEquals(firefox, dataAccessor().getTrustDeviceToken("frank", DIR, firefox.getToken(), "Firefox"));
		assertEquals(Set.of(firefox, safari), new HashSet<>(dataAccessor().getAllTrustDeviceTokens("frank", DIR)));

		// Removing one token leaves exactly the other; removeAllTrustDeviceTokens then clears the
		// rest.
		dataAccessor().removeTrustDeviceToken("frank", DIR, firefox);
		assertEquals(List.of(safari), dataAccessor().getAllTrustDeviceTokens("frank", DIR));
		dataAccessor().removeAllTrustDeviceTokens("frank", DIR);
		assertTrue(dataAccessor().getAllTrustDeviceTokens("frank", DIR).isEmpty());

		// The method to activate and the last method used are kept in separate user attributes, so
		// writing one does not touch the other.
		dataAccessor().saveMethodToActivate("frank", DIR, "TOTP");
		dataAccessor().saveLastMethodUsed("frank", DIR, "FIDO");
		assertEquals("TOTP", user.getValue(ACTIVEMETHODVALUEKEY));
		assertEquals("TOTP", dataAccessor().getMethodToActivate("frank", DIR));
		assertEquals("FIDO", user.getValue(LASTMETHODUSEDVALUEKEY));
		assertEquals("FIDO", dataAccessor().getLastMethodUsed("frank", DIR));
	}

	@Test
	public void searchesArePagedAndSettingChangesAuditedAndMailed() throws Exception {
		// Runs on its own host because paging counts every group and user in the directory.
		onSecondHost((host, admin) -> {
			HostDirectory seed = host.directories.findDirectoryById(DIR);
			HostDirectory.HostGroup big = seed.addGroup("Project Big", "");
			// Adding Project Big and eight Project G groups spreads the directory's groups over
			// two pages. Page two holds project___g7 and support, in that order.
			for (int i = 0; i < 8; i++)
				seed.addGroup("Project G" + i, "");
			// Twelve members, user10 to user21, spread Project Big over two pages, and page two
			// begins with user20.
			for (int i = 10; i < 22; i++)
				big.addMember(seed.addUser("user" + i, "U" + i, "user" + i + "@example.com", "x").getName());
			admin.saveBelvoLixIDForUserKey("user12", DIR, "find-me");

			assertEquals(2, admin.getPagesGroup(DIR));
			assertEquals(List.of("project___g7;" + DIR, "support;" + DIR), admin.getGroups(2, DIR));
			assertEquals(2, admin.findPageForGroup("support", DIR));
			assertEquals(9, admin.findGroupsForTerm("Project").size());
			assertEquals(2, admin.getPagesForGroup(DIR, "Project Big"));
			assertEquals("user20", admin.getUsersByGroup(DIR, "Project Big", 2).get(0).getName());
			// Searching by an ID finds the user who holds it. user1 matches user10 through user19,
			// which is ten users.
			assertEquals(List.of("user12"), admin.getUsersBySearchKey("find-me").stream().map(u -> u.getName()).toList());
			assertEquals(10, admin.getUsersBySearchKey("user1").size());

			// A 40-character new value appears in the audit message cut to 30 characters.
			admin.logChangeSettingToAuditLog("com.belvolix.companyname", "n".repeat(40), "old", "127.0.0.1");
			AuditLogChangesetEntity entry = host.audit.get(host.audit.size() - 1);
			assertEquals(AuditLogEventType.CONFIGURATION_MODIFIED, entry.getEventType());
			assertEquals("Setting com.belvolix.companyname changed from old to " + "n".repeat(30), entry.getEventMessage());

			host.hostContext.getBean(HostPluginSettings.class).createGlobalSettings().put(InformGroupKey, "support;" + DIR);
			admin.mailChangeSettingToInformGroup("com.belvolix.companyname", "new", "old", "admin", DIR);
			assertEquals("carol@example.com", host.mail.getOutbox().get(host.mail.getOutbox().size() - 1).to());
			// getAllOptionsAsString lists each option as "key : value" followed by %0A.
			assertTrue(admin.getAllOptionsAsString().contains("com.belvolix.idserverurl : " + host.idServer.getUrl() + "%0A"));
		});
	}

	@Test
	public void fidoResetAndFactoryResetsClearWhatEachCovers() throws Exception {
		onSecondHost((host, admin) -> {
			HostDirectory seed = host.directories.findDirectoryById(DIR);
			PluginSettings settings = host.hostContext.getBean(HostPluginSettings.class).createGlobalSettings();
			settings.put(CompanyNameKey, "acme");
			seed.addGroup("PasswordlessAllowed", "").storeAttributes(Map.of(PASSWORDLESSVALUEKEY, Set.of("activate")));
			seed.addGroup("2SAFIDOAllowed", "");
			admin.saveBelvoLixIDForUserKey("alice", DIR, "alice-id");
			admin.save2FAActivatedSettingsForUserKey("alice", DIR, new BelvoLixID2FAActivatedSettings("1001"));
			HashMap<String, BelvoLixID2FASettings> developers = new HashMap<>();
			developers.put("developers;" + DIR, new BelvoLixID2FASettings("000001"));
			admin.save2FAGroupMappings(developers);

			// resetAllFIDO turns alice's activated settings from 1001 into 1000.
			admin.resetAllFIDO();
			assertEquals("1000", seed.user("alice").getValue(ACTIVATEDSETTINGSVALUEKEY));

			// This reset removes the company name, the two method groups and alice's stored ID,
			// but keeps the developers group settings. 2SAFIDOAllowed is added again afterwards so
			// the next reset has one to remove.
			admin.deleteAllSettingsForNewAuthentication();
			assertNull(settings.get(CompanyNameKey));
			assertEquals(0, admin.getGroups(1, DIR).stream().filter(g -> g.startsWith("passwordlessallowed") || g.startsWith("2safidoallowed")).count());
			seed.addGroup("2SAFIDOAllowed", "");
			assertNull(admin.getBelvoLixIdStringForApplicationUserKey("alice", DIR));
			assertEquals("the group settings stay", "000001", admin.get2FASettingsForGroup("developers", DIR).toString());

			// The full reset also clears the ID server URL option and sets alice to 0000 and
			// developers to 100000. It removes 2SAFIDOAllowed again.
			admin.deleteAllOptionsAndMappings();
			assertNull(settings.get(IDServerUrlOptionsKey));
			assertEquals("0000", admin.get2FAActivatedSettingsFromUserKey("alice", DIR).toString());
			assertEquals("100000", admin.get2FASettingsForGroup("developers", DIR).toString());
			assertEquals(0, admin.getGroups(1, DIR).stream().filter(g -> g.startsWith("2safidoallowed")).count());
		});
	}

	@Test
	public void authenticationUtilFindsIdsAndMethodsForActivation() throws Exception {
		HostDirectory.HostUser user = user(directory(), "grace");
		HostDirectory.HostGroup group = directory().addGroup("mail and totp", "");
		group.addMember("grace");
		group.storeAttributes(Map.of(TWOFASETTINGSVALUEKEY, Set.of("000110")));
		// grace's group allows some methods, but with no ID saved yet the lookup gives null.
		assertNull(BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor(), user, "grace"));

		HttpServletRequest request = request();
		// A comma-separated list is stored whole in the secsignid attribute, with an audit entry
		// carrying the request's address. Reading it back returns only the first ID.
		BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor(), user, "grace-a,grace-b");
		assertEquals("grace-a,grace-b", user.getValue("secsignid"));
		assertEquals("127.0.0.1", TestHost.host().audit.get(TestHost.host().audit.size() - 1).getIpAddress());
		assertEquals("grace-a", BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor(), user, "grace"));

		// No methods are offered while grace-a is unknown to the ID server. Once it exists and the
		// activated settings are saved, TOTP is the one method returned.
		assertTrue("not on the ID server", BelvoLixIDAuthenticationUtil.getAvailableMethodsForActivation(request, user, "grace", "grace-a").isEmpty());
		BelvoLixIDServerRESTConnector.createBelvoLixID("grace-a", "grace@example.com");
		dataAccessor().save2FAActivatedSettingsForUserKey("grace", DIR, new BelvoLixID2FAActivatedSettings("0010"));
		assertEquals("allowed and activated", List.of(BelvoLixIDRESTAuthenticationMethod.TOTP),
				BelvoLixIDAuthenticationUtil.getAvailableMethodsForActivation(request, user, "grace", "grace-a"));

		// The auto-fill guess is the username, @ and the cleaned lower-case company name. Once the
		// ID server holds that ID, the next guess adds 1.
		String autoFill = "grace@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
		assertEquals(autoFill, BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true));
		BelvoLixIDServerRESTConnector.createBelvoLixID(autoFill, null);
		assertEquals(autoFill + "1", BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true));

		// No user is found until the session holds the mapping key, written as name, colon,
		// directory id.
		assertNull(BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor()));
		BelvoLixIDHttpSessionUtil.setUserMappingKey(request.getSession(), "grace:" + DIR);
		assertEquals("grace", BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor()).getName());
	}

	@Test
	public void htmlMailsEscapeUserText() throws Exception {
		HostDirectory.HostUser ivan = directory().addUser("ivan", "<b>Ivan</b>", "ivan@example.com", "ivan");
		// A new accessor whose getApplication is overridden builds the mail. The display name and
		// the ID in the result are both HTML-escaped.
		String body = new BelvoLixIDDataAccessor() {
			@Override
			public String getApplication() {
				return "Confluence";
			}
		}.getChangeMailForBelvoLixIDToUser(ivan, ivan, "<i>ivan-id</i>");
		assertTrue(body, body.startsWith("Hello &lt;b&gt;Ivan&lt;/b&gt; (ivan),<br>") && body.endsWith("&lt;i&gt;ivan-id&lt;/i&gt;"));
	}

	/**
	 * A cookie counts as accepted when a request from a client with no user, carrying only that
	 * cookie, reaches the console as that user; its path must be /.
	 */
	private static void assertHostAccepts(Cookie cookie, String username) throws Exception {
		assertEquals("/", cookie.getPath());
		assertTrue(TestHost.as(null).get("/console/secure/console.action", "Cookie", cookie.getName() + "=" + cookie.getValue()).body()
				.contains("Logged in as " + username));
	}

	private static String redirect(String... params) throws Exception {
		Map<String, Object> sent = new HashMap<>();
		// Returns the redirect target the accessor sent, or null if it sent none.
		dataAccessor().sendRedirect(request(params), response(sent));
		return (String) sent.get("sendRedirect");
	}

	private interface HostJob {
		void run(HostRunner.Host host, BelvoLixIDDataAccessor admin) throws Exception;
	}

	/**
	 * Runs the job on a fresh host of its own, as its calls act on every user, group and setting;
	 * starting that host points the plug-in's static accessors at it, so they are pointed back after.
	 */
	private static void onSecondHost(HostJob job) throws Exception {
		HostRunner.Host second = HostRunner.start(0);
		try {
			// The job gets the second host's own data accessor bean, not the shared one.
			job.run(second, second.pluginContext.getBean(BelvoLixIDDataAccessor.class));
		} finally {
			// Stops the second host whatever the job did. Then each static holder is created again
			// as a bean of the shared host's plug-in context, which points its statics back there,
			// and the cloud server property is set to the shared host's ID server.
			second.stop();
			for (Class<?> holder : List.of(BelvoLixIDCommonStaticAccessor.class, BelvoLixIDStaticAccessor.class, BelvoLixIDAOWrapper.class))
				TestHost.host().pluginContext.getAutowireCapableBeanFactory().createBean(holder);
			System.setProperty("com.belvolix.cloudserverurl", TestHost.host().idServer.getUrl());
		}
	}

	/**
	 * A request from 127.0.0.1 with these parameters (name, value, ...; "getContextPath" and
	 * "getRequestURI" answer those calls) and a session of its own.
	 */
	private static HttpServletRequest request(String... params) {
		// params alternate between name and value, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		Map<String, Object> values = new HashMap<>(), attributes = new HashMap<>();
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		// The session stores values on setAttribute and answers every other call with the
		// attribute named by its first argument.
		HttpSession session = proxy(HttpSession.class, (m, a) -> m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : attributes.get(a[0]));
		// Only the listed request methods answer; any other returns null.
		return proxy(HttpServletRequest.class, (m, a) -> switch (m.getName()) {
		case "getParameter" -> values.get(a[0]);
		case "getParameterMap" -> values;
		case "getContextPath", "getRequestURI" -> values.get(m.getName());
		case "getRemoteAddr" -> "127.0.0.1";
		case "getSession" -> session;
		default -> null;
		});
	}

	/**
	 * A response that keeps what it is sent (a cookie, a redirect) under the method's name.
	 */
	private static HttpServletResponse response(Map<String, Object> sent) {
		// Each call overwrites the entry for its method name, so a map reused across calls keeps
		// only the latest cookie or redirect.
		return proxy(HttpServletResponse.class, (m, a) -> sent.put(m.getName(), a[0]));
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
		// Each proxy call passes its method and arguments to answer, whose result becomes the
		// return value.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> answer.apply(method, args));
	}
}
