/*
 * Drives the plug-in's login and access filters through TestHost HTTP clients and judges each case
 * by status code, Location header and banner markers in served pages. Tests switch behaviour by
 * writing plug-in settings, and restore() runs TestHost.restoreSettings after each test so those
 * writes don't reach the next one. Cases cover the login redirect, the migration and access
 * banners, refused Authorization headers, the IP and URL whitelist behind a proxy, and paths that
 * get no banner.
 */
package com.belvolix.crowd.servlet.filter;

import static com.belvolix.TestHost.dataAccessor;
import static com.belvolix.TestHost.host;
import static com.belvolix.TestHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationImpl;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.belvolix.TestHost;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

import stubs.host.HostApplicationManager;

public class LoginAndAccessFiltersTest {

	private static final String CONSOLE = "/console/secure/console.action";
	private static final String FORGOTTEN = "/console/forgottenlogindetails!default.action";
	/**
	 * Basic credentials alice:alice, used to probe whether an Authorization header is refused.
	 */
	private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8));

	@After
	public void restore() throws Exception {
		TestHost.restoreSettings();
	}

	private static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse(null);
	}

	/** For a page that was served. */
	private static boolean accessBanner(HttpResponse<String> response) {
		// Asserts 200 first, so assertFalse(accessBanner(...)) still needs a served page; true
		// needs both the header and the body marker.
		assertEquals(200, response.statusCode());
		return response.headers().firstValue("accessBannerAdded").isPresent() && response.body().contains("belvolix-access-banner");
	}

	@Test
	public void loginIsSentToThePluginLoginPageKeepingTheSamlRequest() throws Exception {
		TestHost client = TestHost.as(null);
		HttpResponse<String> login = client.get("/plugins/servlet/login?next=" + CONSOLE);
		assertEquals(302, login.statusCode());
		assertEquals(host().baseUrl + "/plugins/servlet/secsignid?returnUrl=" + CONSOLE, location(login));
		// When next decodes to an SSO path carrying a SAMLRequest, no returnUrl is added to the
		// redirect.
		assertEquals(host().baseUrl + "/plugins/servlet/secsignid",
				location(TestHost.as(null).get("/plugins/servlet/login?next=/console/sso.action%3FSAMLRequest%3Dr%26flag")));

		assertEquals(host().baseUrl, location(TestHost.as("alice").get("/plugins/servlet/secsignid")));
		// After starting an SSO request and then logging in, this client is no longer redirected
		// away from secsignid.
		client.get("/console/sso.action?SAMLRequest=request&RelayState=state");
		client.post("/console/login.action", "username", "alice", "password", "alice");
		assertNotEquals(302, client.get("/plugins/servlet/secsignid").statusCode());
	}

	@Test
	public void pagesGetTheMigrationBannerWhileItRunsAndTheAccessBannerWhileAccessIsOff() throws Exception {
		TestHost alice = TestHost.as("alice");
		assertTrue(accessBanner(alice.get(CONSOLE)));
		assertTrue("a page with non-ASCII text keeps its end", TestHost.newUser("jürgen").get(CONSOLE).body().endsWith("</body></html>"));

		// With all four markers gone, the next page load starts the migration, shown by the
		// bannerAdded header and the Started marker set to "true".
		for (String marker : new String[] { "toAllSettingsAsOne", "toAllSettingsAsOneNew", "toAllSettingsAsOneStarted", "toAllSettingsAsOneNewStarted" })
			setting(marker, null);
		HttpResponse<String> page = alice.get(CONSOLE);
		assertTrue(page.headers().firstValue("bannerAdded").isPresent() && page.body().contains("belvolix-banner"));
		PluginSettings settings = TestHost.settings();
		assertEquals("true", settings.get("toAllSettingsAsOneStarted"));
		// Waits up to 100 × 50 ms, about 5 seconds, for the migration to write
		// toAllSettingsAsOneNew.
		for (int i = 0; i < 100 && settings.get("toAllSettingsAsOneNew") == null; i++)
			Thread.sleep(50);
		assertTrue(accessBanner(alice.get(CONSOLE)));

		HostApplicationManager applications = host().hostContext.getBean(HostApplicationManager.class);
		Application crowd = applications.findByName("crowd");
		// With insecureAuthenticationEnabled set on the crowd application the access banner goes
		// away; the finally block restores the original even if the assertion fails.
		ApplicationImpl allowed = ApplicationImpl.newInstance(crowd);
		allowed.setAttribute("insecureAuthenticationEnabled", "true");
		applications.update(allowed);
		try {
			assertFalse(accessBanner(alice.get(CONSOLE)));
		} finally {
			applications.update(crowd);
		}
	}

	@Test
	public void authorizationHeaderIsRefusedWhileBasicAuthOrTokensAreOff() throws Exception {
		TestHost client = TestHost.as(null);
		assertNotEquals(401, client.get(CONSOLE, "Authorization", BASIC).statusCode());
		setting("com.belvolix.basicauth", "true");
		// 401 comes only once basicauth is "true", and a Bearer header still passes until
		// accesstoken is "true" as well.
		assertEquals(401, client.get(CONSOLE, "Authorization", BASIC).statusCode());
		assertNotEquals(401, client.get(CONSOLE, "Authorization", "Bearer token").statusCode());
		setting("com.belvolix.accesstoken", "true");
		assertEquals(401, client.get(CONSOLE, "Authorization", "Bearer token").statusCode());
	}

	@Test
	public void whitelistedIpAndUrlPassAlsoBehindADeclaredProxyAndShowInTheSupportDump() throws Exception {
		String whiteList = "local___" + CONSOLE + "___127.0.0.1;proxy___" + FORGOTTEN + "___10.0.0.1";
		setting("com.belvolix.basicauth", "true");
		setting("com.belvolix.whitelist", whiteList);
		TestHost client = TestHost.as(null);
		assertNotEquals(401, client.get(CONSOLE, "Authorization", BASIC).statusCode());
		assertEquals(401, client.get(FORGOTTEN, "Authorization", BASIC).statusCode());
		assertEquals(401, client.get(FORGOTTEN, "Authorization", BASIC, "X-Forwarded-For", "192.0.2.9, 10.0.0.1").statusCode());
		setting("com.belvolix.useforwardedheader", "true");
		assertNotEquals(401, client.get(FORGOTTEN, "Authorization", BASIC, "X-Forwarded-For", "192.0.2.9, 10.0.0.1").statusCode());
		// The support dump shows the list in brackets with each ';' turned into ', '.
		assertTrue(dataAccessor().getAllOptionsAsString()
				.contains("com.belvolix.whitelist : [" + whiteList.replace(";", ", ") + "]"));
	}

	@Test
	public void scriptAndPluginLoginPathsGetNoBanner() throws Exception {
		TestHost client = TestHost.as(null);
		assertTrue(accessBanner(client.get("/plugins/servlet/forgot")));
		// A ;script.js suffix or a ../ segment still serves the page with 200, but with no access
		// banner.
		assertFalse(accessBanner(client.get("/plugins/servlet/forgot;script.js")));
		assertFalse(accessBanner(client.get("/plugins/servlet/secsignid/../forgot")));
	}
}
