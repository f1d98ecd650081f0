/*
 * HTTP tests of the plug-in's forgotten-password and forgotten-username flows, through the form
 * servlet, the reset link from the mail and the REST password-mail endpoint. Users are added once
 * for the class. Sent mail is read from the host's outbox by address, and most tests use their own
 * user, so their mails don't mix. A login is judged by the host's 302 redirect, and REST calls
 * authenticate with an application's Basic credentials.
 */
package com.belvolix.crowd.servlet;

import static com.belvolix.TestHost.directory;
import static com.belvolix.TestHost.host;
import static com.belvolix.TestHost.mailsTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvolix.TestHost;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.host.HostMailManager.Mail;

/**
 * Forgotten password and username, through the host runner.
 */
public class ForgottenLoginJobsTest {

	private static final String FORGOT = "/plugins/servlet/forgot";
	/**
	 * Shown whether or not the user exists, so the page alone does not reveal whether a name is
	 * known.
	 */
	private static final String READY = "If the user exists, a password reset link has been sent";

	@BeforeClass
	public static void users() throws Exception {
		// joe&co checks that an ampersand in a username survives the reset link.
		for (String name : List.of("dave", "erin", "frank", "grace", "heidi", "joe&co"))
			directory().addUser(name, name, name + "@example.com", name);
	}

	/** Asks for a reset mail for the user and returns the link's path and query. */
	private static String resetLink(String user) throws Exception {
		TestHost.as(null).post(FORGOT, "forgot_username", user);
		List<Mail> mails = mailsTo(user + "@example.com");
		// Matches the base URL followed by non-space characters in the latest mail to the user, so
		// a mail sent earlier to the same address is skipped. group(1) is then e.g.
		// "/plugins/servlet/forgot?reset-password&username=erin&directoryId=32769&token=…".
		Matcher link = Pattern.compile(Pattern.quote(host().baseUrl) + "(\\S+)").matcher(mails.get(mails.size() - 1).body());
		assertTrue(link.find());
		return link.group(1);
	}

	private static String setPassword(TestHost browser, String user, String token, String password, String rePassword) throws Exception {
		// Fixed directory id 32769, the one that appears in the reset links.
		return browser.post(FORGOT, "new_password_send", "true", "token", token, "username", user, "directoryId", "32769", "password", password,
				"re_password", rePassword).body();
	}

	private static boolean logsIn(String user, String password) throws Exception {
		return TestHost.as(null).post("/console/login.action", "username", user, "password", password).statusCode() == 302;
	}

	private static HttpResponse<String> restReset(String user, String credentials) throws Exception {
		// The username goes into the query without encoding, which suits the plain names used
		// here.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host().baseUrl + "/rest/usermanagement/1/user/mail/password?username=" + user))
				.POST(HttpRequest.BodyPublishers.noBody());
		// With null credentials, no Authorization header is sent. Otherwise "app:password" is sent
		// Base64-encoded from UTF-8.
		if (credentials != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return TestHost.as(null).http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void resetMailLandsInOutbox() throws Exception {
		HttpResponse<String> page = TestHost.as(null).post(FORGOT, "forgot_username", "dave");
		assertTrue(page.body().contains(READY));
		Mail mail = mailsTo("dave@example.com").get(0);
		assertEquals("Reset password", mail.subject());
		assertTrue(mail.body().contains(host().baseUrl + FORGOT + "?reset-password&username=dave&directoryId=32769&token="));
	}

	@Test
	public void resetMailLinkSetsNewPassword() throws Exception {
		String link = resetLink("erin");
		TestHost browser = TestHost.as(null);
		assertTrue(browser.get(link).body().contains("name=\"new_password_send\""));
		// The token is everything after "token=" (6 characters), so token has to be the link's
		// last parameter.
		String token = link.substring(link.indexOf("token=") + 6);
		assertTrue(setPassword(browser, "erin", token, "n3w-secret", "n3w-secret").contains("Your password has been changed"));
		assertTrue(logsIn("erin", "n3w-secret"));
		// The old password must stop working once the new one is set.
		assertFalse(logsIn("erin", "erin"));
	}

	@Test
	public void resetLinkKeepsAnAmpersandInTheUsername() throws Exception {
		// Reaching the new-password form through the link shows that the ampersand in the username
		// survived.
		assertTrue(TestHost.as(null).get(resetLink("joe&co")).body().contains("name=\"new_password_send\""));
	}

	@Test
	public void usernameReminderIsMailed() throws Exception {
		HttpResponse<String> page = TestHost.as(null).post(FORGOT, "forgot_mail", "heidi@example.com");
		assertTrue(page.body().contains("If the address is known, your user names have been sent"));
		// The reminder mail lists the user's names as ": heidi".
		assertTrue(mailsTo("heidi@example.com").stream().anyMatch(m -> m.body().contains(": heidi")));
	}

	@Test
	public void hostForgotPageRedirectsToThePluginForm() throws Exception {
		String page = TestHost.as(null).get("/console/forgottenlogindetails!default.action").body();
		// Expects a redirect to the plug-in form inside the head, before </head>.
		assertTrue(page.contains("url=/plugins/servlet/forgot\">") && page.indexOf("/plugins/servlet/forgot") < page.indexOf("</head>"));
	}

	@Test
	public void applicationAsksForResetMail() throws Exception {
		HttpResponse<String> response = restReset("grace", "demo-app:demo-app");
		assertEquals(200, response.statusCode());
		// A successful REST request returns 200 with an empty body and mails the link.
		assertEquals("", response.body());
		assertTrue(mailsTo("grace@example.com").get(0).body().contains("username=grace&directoryId=32769&token="));
	}

	@Test
	public void unknownUserGetsSamePageAndNoMail() throws Exception {
		// The outbox size is taken before the request, so the test can show that no mail was
		// added.
		int mails = host().mail.getOutbox().size();
		assertTrue(TestHost.as(null).post(FORGOT, "forgot_username", "nobody").body().contains(READY));
		assertEquals(mails, host().mail.getOutbox().size());
	}

	@Test
	public void resetRefusesBadTokenMismatchAndInvalidPassword() throws Exception {
		String link = resetLink("frank");
		String token = link.substring(link.indexOf("token=") + 6);
		TestHost browser = TestHost.as(null);
		// Prefixing "x" to the token must make both the link and the form post invalid.
		assertTrue(browser.get(link.replace("token=", "token=x")).body().contains("This reset link is not valid"));
		assertTrue(setPassword(browser, "frank", "x" + token, "n3w-secret", "n3w-secret").contains("This reset link is not valid"));
		assertTrue(setPassword(browser, "frank", token, "n3w-secret", "other").contains("The passwords do not match."));
		assertTrue(setPassword(browser, "frank", token, "", "").contains("The new password does not meet the password rules."));
		// After the refused attempts, the original password still works.
		assertTrue(logsIn("frank", "frank"));
	}

	@Test
	public void restRefusesWrongApplicationCredentialsWith400() throws Exception {
		int mails = host().mail.getOutbox().size();
		// Wrong password, unknown application and no header must each give 400 without sending
		// mail.
		for (String credentials : new String[] { "demo-app:wrong", "no-app:demo-app", null })
			assertEquals(400, restReset("grace", credentials).statusCode());
		assertEquals(mails, host().mail.getOutbox().size());
	}
}
