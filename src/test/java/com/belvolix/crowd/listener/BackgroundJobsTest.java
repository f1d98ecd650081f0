/*
 * Integration tests that drive the running test host to check the plug-in's background work: what
 * it does on enable, the telemetry job, writing stored IDs into a connector directory's LDAP
 * entries, the idle-session timeout, and audit logging. Tests change global plug-in settings
 * through setting() and fire PluginEnabledEvent through the host's event publisher. restore() runs
 * after each test and undoes the scheduled runner and the old-key value, so no test inherits
 * another's job or migration source.
 */
package com.belvolix.crowd.listener;

import static com.belvolix.TestHost.dataAccessor;
import static com.belvolix.TestHost.host;
import static com.belvolix.TestHost.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.belvolix.TestHost;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDSessionManager;
import com.belvolix.atlassian.common.ao.BelvoLixIDAOWrapper;
import com.belvolix.atlassian.common.ao.BelvoLixIDSession;
import com.belvolix.atlassian.common.ao.BelvoLixIDSessionStorage;
import com.belvolix.atlassian.common.jobs.BelvoLixIDSchedulerUtil;
import com.belvolix.atlassian.common.jobs.BelvoLixIDTelemetryJobRunner;
import com.belvolix.crowd.accessor.BelvoLixIDLDAPAccessor;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import stubs.host.HostDirectory;
import stubs.host.HostEventPublisher;
import stubs.host.HostPluginSettings;

public class BackgroundJobsTest {

	/**
	 * Settings stored under this older key act as the migration source in the first test.
	 */
	private static final String OLD_SETTINGS = "com.belvolix.secsignid:crowd-settings";
	/**
	 * Scheduler job id built as the runner key plus ":job". The tests look it up to see whether
	 * telemetry was scheduled.
	 */
	private static final String JOB = BelvoLixIDTelemetryJobRunner.KEY + ":job";
	private static final String CONSOLE = "/console/secure/console.action";

	private static PluginSettings settings(String key) throws Exception {
		return host().hostContext.getBean(HostPluginSettings.class).createSettingsForKey(key);
	}

	private static SchedulerService scheduler() throws Exception {
		return host().hostContext.getBean(SchedulerService.class);
	}

	@After
	public void restore() throws Exception {
		// Unregisters the job runner that an enable may have registered, then removes the planted
		// old-key value. TestHost.restoreSettings runs last.
		BelvoLixIDSchedulerUtil.unregisterJobRunner(scheduler());
		settings(OLD_SETTINGS).remove("com.belvolix.crowd.autofillmaill");
		TestHost.restoreSettings();
	}

	/** Cloud mode after the first start, telemetry on and no PIN account yet; then the host enables the plug-in. */
	private static void enableInCloudWithTelemetry() throws Exception {
		setting("com.belvolix.idserverurl", "");
		setting("com.belvolix.firststart", "false");
		setting("com.belvolix.telemetry", "true");
		// Clearing both PIN values means the enable that follows has no account to reuse, so the
		// first test can expect a fresh registration at the ID server stub.
		setting("com.belvolix.pinuser", null);
		setting("com.belvolix.pinpassword", null);
		enable();
	}

	private static void enable() throws Exception {
		// Enabling is simulated by publishing a PluginEnabledEvent for the plug-in fetched by key
		// from the host's PluginAccessor. The plug-in's enable handling runs from this publish.
		host().hostContext.getBean(HostEventPublisher.class)
				.publish(new PluginEnabledEvent(host().hostContext.getBean(PluginAccessor.class).getPlugin("com.belvolix.belvolix-crowd")));
	}

	@Test
	public void enablingMigratesOldSettingsChecksGroupsRegistersInTheCloudAndSchedulesTelemetry() throws Exception {
		// Migration setup: allToGlobal and groups.created are unset, and autofillmail is "false"
		// globally but "true" under the old key "autofillmaill". After enable, autofillmail is
		// expected to be "true", autofillusername stays "false", and the other two get values.
		setting("allToGlobal", null);
		setting("com.belvolix.autofillusername", "false");
		setting("com.belvolix.autofillmail", "false");
		setting("com.belvolix.groups.created", null);
		settings(OLD_SETTINGS).put("com.belvolix.crowd.autofillmaill", "true");
		enableInCloudWithTelemetry();

		PluginSettings global = TestHost.settings();
		assertEquals("true", global.get("allToGlobal"));
		assertEquals("true", global.get("com.belvolix.autofillmail"));
		assertEquals("false", global.get("com.belvolix.autofillusername"));
		assertNotNull(global.get("com.belvolix.groups.created"));
		// The ID server stub must now hold a registration under the plug-in's PIN account name.
		assertNotNull(host().idServer.registration(BelvoLixIDCommonStaticAccessor.getPluginPinAccountName()));
		// The telemetry job is expected to be scheduled under JOB.
		assertNotNull(scheduler().getJobDetails(JobId.of(JOB)));
	}

	@Test
	public void telemetryJobAndTheNextEnableSendTheRegistrationUpdates() throws Exception {
		// Clearing the cached base URL lets the test see that the enable writes it again.
		setting("com.belvolix.cachedbaseurl", null);
		enableInCloudWithTelemetry();
		// with the PIN account made, the next enable tells the ID server the base URL
		enable();
		String account = BelvoLixIDCommonStaticAccessor.getPluginPinAccountName();
		// Polls up to 100 times at 50 ms, about 5 seconds, because pluginName may reach the stub
		// only after enable returns.
		for (int i = 0; i < 100 && !host().idServer.registration(account).has("pluginName"); i++)
			Thread.sleep(50);
		JSONObject registration = host().idServer.registration(account);
		assertEquals("BelvoLix ID Atlassian Crowd Plugin 1.0.0", registration.optString("pluginName"));
		assertEquals(dataAccessor().getBaseUrl(), registration.optString("baseUrl"));
		// The base URL sent to the ID server is also cached in the global settings.
		assertEquals(dataAccessor().getBaseUrl(), TestHost.settings().get("com.belvolix.cachedbaseurl"));
	}

	@Test
	public void storedIdsAreWrittenToTheLdapEntryOfAConnectorDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// With the schema switched off, the server accepts the secsignid and distinguishedName
		// attributes on inetOrgPerson entries.
		config.setSchema(null);
		// Port 0 lets the server pick a free port on loopback. The directory URL below reads it
		// back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// One-element array, so the anonymous handler can change the count. It goes up on each
		// CONNECT log line and down on each DISCONNECT, which leaves the number of open
		// connections.
		int[] open = new int[1];
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord log) { open[0] += log.getMessage().contains(" CONNECT ") ? 1 : log.getMessage().contains(" DISCONNECT ") ? -1 : 0; }
			public void flush() {}
			public void close() {}
		});
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		String dn = "uid=dave,dc=example,dc=test";
		ldap.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
		// Adam already holds adam-id and has no distinguishedName attribute, unlike dave.
		ldap.add("dn: uid=Adam,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: Adam", "secsignid: adam-id");
		ldap.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: dave", "distinguishedName: " + dn);
		ldap.startListening();
		// Connector directory 65537, whose attributes give the URL, bind credentials, base DN,
		// user filter and username attribute of the in-memory server.
		HostDirectory directory = new HostDirectory(65537, "LDAP directory", DirectoryType.CONNECTOR);
		directory.attributes.putAll(Map.of("ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort(), "ldap.userdn", "cn=admin", "ldap.password", "secret",
				"ldap.basedn", "dc=example,dc=test", "ldap.user.filter", "(objectClass=inetOrgPerson)", "ldap.user.username", "uid"));
		directory.addUser("dave", "Dave Davis", "dave@example.com", "dave");
		directory.addUser("Adam", "Adam", "adam@example.com", "adam");
		host().directories.addDirectory(directory);
		// Turns on writing of saved IDs into LDAP.
		setting("com.belvolix.writeldap", "true");
		try {
			// saving an ID also stores the activated settings, which leave the LDAP entry alone
			dataAccessor().saveBelvoLixIDForUserKey("dave", 65537, "dave,dave.davis");
			// The comma-separated ID list is stored verbatim as one attribute value.
			assertEquals("dave,dave.davis", ldap.getEntry(dn).getAttributeValue("secsignid"));
			assertEquals("Adam", BelvoLixIDLDAPAccessor.getUserForBelvoLixID("adam-id").getName());
			// Reading the mapping back splits that value at the comma.
			assertArrayEquals(new String[] { "dave", "dave.davis" }, BelvoLixIDLDAPAccessor.getMappingForUser("dave", directory));
			// An ID already held by the same user is not counted as a duplicate, so the result is
			// null.
			assertNull("the user's own ID", BelvoLixIDLDAPAccessor.checkDuplicates("adam-id", "Adam", directory));
			// The write is expected to fail with OperationFailedException. The assertion message
			// gives the missing distinguishedName as the reason.
			assertThrows("no distinguishedName", OperationFailedException.class, () -> BelvoLixIDLDAPAccessor.writeBelvoLixIDMappingsToLDAP("adam", new String[] { "a" }, 65537));
			// Saving an empty ID list must remove the secsignid attribute entirely.
			dataAccessor().saveBelvoLixIDForUserKey("dave", 65537, "");
			assertFalse(ldap.getEntry(dn).hasAttribute("secsignid"));
			// Waits up to 100 × 20 ms for the access log to report every connection closed.
			for (int i = 0; i < 100 && open[0] > 0; i++)
				Thread.sleep(20);
			assertEquals("connections left open", 0, open[0]);
		} finally {
			// Runs even when an assertion fails, so directory 65537 and the LDAP listener don't
			// outlive the test.
			host().directories.removeDirectory(65537);
			ldap.shutDown(true);
		}
	}

	@Test
	public void idleSessionIsInvalidatedAndItsCookiesClearedWhileTheTimeoutIsOn() throws Exception {
		setting("com.belvolix.sessiontimeout.duration", "1");
		setting("com.belvolix.sessiontimeout", "true");
		TestHost bob = TestHost.as("bob");
		HttpCookie cookie = ((CookieManager) bob.http.cookieHandler().get()).getCookieStore().getCookies().stream()
				.filter(c -> c.getName().equals("JSESSIONID")).findFirst().get();
		// The stored session key is the JSESSIONID value up to its last dot, e.g. "abc123.node0"
		// gives "abc123".
		String session = cookie.getValue().substring(0, cookie.getValue().lastIndexOf('.'));
		// Backdates the last access by 61000 ms, past the configured duration of 1.
		new BelvoLixIDSessionStorage().setLastAccessTime(session, System.currentTimeMillis() - 61000);
		setting("com.belvolix.sessiontimeout", "false");
		// With the timeout off, the backdated session is still accepted.
		assertEquals(200, bob.get(CONSOLE).statusCode());

		setting("com.belvolix.sessiontimeout", "true");
		// Sends a trust-device cookie along, so the response can show that the timeout leaves that
		// cookie in place.
		HttpResponse<String> idle = bob.get(CONSOLE, "Cookie", "secsignid_trustdevicetoken_crowd=t");
		assertTrue(idle.headers().firstValue("Location").get().contains("/console/login.action"));
		// The logout expires crowd.token_key with an empty value and Max-Age=0.
		assertTrue(idle.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("crowd.token_key=;") && c.contains("Max-Age=0")));
		assertTrue("a persistent cookie stays", idle.headers().allValues("Set-Cookie").stream().noneMatch(c -> c.startsWith("secsignid_trustdevicetoken_crowd=")));
		// The session's stored entry must be gone after the timeout.
		assertNull(BelvoLixIDAOWrapper.getActiveObjects().get(BelvoLixIDSession.class, session));
		// The next request is no longer logged in and gets a redirect.
		assertEquals(302, bob.get(CONSOLE).statusCode());

		// the container keeps an idle session as long as its stored entry, so the expiry above can run
		int[] idleLimit = new int[1];
		// Fake HttpSession that records the argument of setMaxInactiveInterval. Every other call
		// returns the string "container".
		HttpSession container = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("setMaxInactiveInterval") ? idleLimit[0] = (int) args[0] : "container");
		// Fake request whose every method returns the fake session, so any getSession call reaches
		// it.
		new BelvoLixIDSessionManager(new BelvoLixIDSessionStorage()).updateSession((HttpServletRequest) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> container), null);
		// With duration 1, the container's idle limit is expected to be 120.
		assertEquals(120, idleLimit[0]);
	}

	@Test
	public void automaticIdChangeIsAuditedWithTheId() throws Exception {
		// User alice in directory 32769 gets the new ID alice.adams, changed from 127.0.0.1.
		dataAccessor().logAutomaticUserChangeToAuditLog("alice", 32769, "alice.adams", "127.0.0.1");
		// An audit entry is expected whose message includes the new ID.
		assertTrue(host().audit.stream().anyMatch(entry -> String.valueOf(entry.getEventMessage()).contains("alice.adams")));
	}
}
