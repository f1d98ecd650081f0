package com.belvolix;

import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDMappingExtractor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.crowd.accessor.BelvoLixIDDataAccessor;

import java.io.Serializable;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

import stubs.host.HostDirectory;
import stubs.host.HostMailManager.Mail;
import stubs.host.HostPluginSettings;
import stubs.host.HostRunner;

/**
 * Test helper: one host runner per test JVM, started in-process as the README's start does, and a browser-like client.
 */
public class TestHost {
	/** The seed's internal directory. */
	public static final long DIR = 32769;
	private static HostRunner.Host host;
	private static final Map<String, Object> changedSettings = new HashMap<>();

	public static synchronized HostRunner.Host host() throws Exception {
		// Started once per JVM and shared by all tests; later calls reuse it.
		if (host == null)
			host = HostRunner.start(0);
		return host;
	}

	public static PluginSettings settings() throws Exception {
		return host().hostContext.getBean(HostPluginSettings.class).createGlobalSettings();
	}

	/** Remembers a global plug-in setting's value for restoreSettings(). */
	public static void keepSetting(String key) throws Exception {
		// Only the first value is kept, so several changes to one key still restore what it held
		// before the test.
		if (!changedSettings.containsKey(key))
			changedSettings.put(key, settings().get(key));
	}

	/** Sets a global plug-in setting (null removes it) until restoreSettings() puts the old value back. */
	public static void setting(String key, Object value) throws Exception {
		keepSetting(key);
		settings().put(key, value);
	}

	public static void restoreSettings() throws Exception {
		// Keys that had no value get null written back, which removes them again.
		for (Map.Entry<String, Object> changed : changedSettings.entrySet())
			settings().put(changed.getKey(), changed.getValue());
		changedSettings.clear();
	}

	/** A port nobody listens on. */
	public static int closedPort() throws Exception {
		// The socket is closed on return, so connections to the port are refused unless something
		// else binds it meanwhile.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Points the plug-in at a port nobody listens on, without the fallback server, until restoreSettings(). */
	public static void deadServer() throws Exception {
		setting("com.belvolix.idserverurl", "http://127.0.0.1:" + closedPort());
		// Without this, the unreachable main server would make requests go on to the fallback
		// server.
		setting("com.belvolix.usefallback", "false");
	}

	/** Points the plug-in's settings accessor, without a host, at an empty store of its own; the resolver answers each text with its key. */
	public static Map<String, Object> standaloneSettings() {
		Map<String, Object> store = new HashMap<>();
		// Only get, put and remove are backed; they act on the returned map, so tests can read and
		// change settings directly.
		PluginSettings settings = new PluginSettings() {
			public Object get(String key) { return store.get(key); }
			public Object put(String key, Object value) { return store.put(key, value); }
			public Object remove(String key) { return store.remove(key); }
		};
		PluginSettingsFactory factory = new PluginSettingsFactory() {
			public PluginSettings createGlobalSettings() { return settings; }
			public PluginSettings createSettingsForKey(String key) { return settings; }
		};
		I18nResolver resolver = new I18nResolver() {
			public String getText(String key) { return key; }
			public String getText(String key, Serializable... arguments) { return key; }
		};
		// Constructing the accessor points its static methods at this factory and resolver; the
		// instance itself is dropped.
		new BelvoLixIDCommonStaticAccessor(factory, resolver, null, null);
		return store;
	}

	public static HostDirectory directory() throws Exception {
		return host().directories.findDirectoryById(DIR);
	}

	/** A new user of the directory; display name and password are the name. */
	public static HostDirectory.HostUser user(HostDirectory directory, String name) {
		return directory.addUser(name, name, name + "@example.com", name);
	}

	/** A new user of the seed directory, logged in. */
	public static TestHost newUser(String name) throws Exception {
		user(directory(), name);
		return as(name);
	}

	/** The data accessor the host's Spring context created. */
	public static BelvoLixIDDataAccessor dataAccessor() throws Exception {
		return host().pluginContext.getBean(BelvoLixIDDataAccessor.class);
	}

	public static String storedId(String user) throws Exception {
		return BelvoLixIDMappingExtractor.getBelvoLixIdStringForApplicationUserKey(user, DIR);
	}

	public static BelvoLixID2FAActivatedSettings activated(String user) throws Exception {
		return BelvoLixIDMappingExtractor.get2FAActivatedSettingsFromUserKey(user, DIR);
	}

	public static String text(String key) {
		return BelvoLixIDCommonStaticAccessor.getI18nResolver().getText(key);
	}

	public static List<Mail> mailsTo(String address) throws Exception {
		return host().mail.getOutbox().stream().filter(m -> m.to().equals(address)).toList();
	}

	/** The client data a browser's authenticator sends back for the challenge in the options. */
	public static String clientData(String type, String options) {
		// Holds only the type and the challenge from the options, encoded base64url without
		// padding.
		String json = new JSONObject().put("type", type).put("challenge", new JSONObject(options).getString("challenge")).toString();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	/** The one-time code for settings sharing an admin is shown. */
	public static String sharingCode() throws Exception {
		// Logs in a new admin client each time and takes the first eight-digit number inside
		// strong tags.
		Matcher otp = Pattern.compile("<strong>(\\d{8})</strong>").matcher(as("admin").get("/plugins/servlet/secsignsharesetting").body());
		assertTrue(otp.find());
		return otp.group(1);
	}

	/** A client with its own cookies, logged in at the host's login form unless user is null. */
	public static TestHost as(String user) throws Exception {
		TestHost client = new TestHost();
		// The password is the user name, matching the users user() creates.
		if (user != null)
			client.post("/console/login.action", "username", user, "password", user);
		return client;
	}

	/**
	 * Each client has its own cookie store, so sessions of different users never mix.
	 */
	public final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host().baseUrl + path));
		// Headers are name/value pairs; an odd count makes headers() throw
		// IllegalArgumentException.
		if (headers.length > 0)
			request.headers(headers);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs the name/value pairs as a form. */
	public HttpResponse<String> post(String path, String... params) throws Exception {
		// Pairs at even indexes: ("username", "bob", "password", "bob") gives
		// "username=bob&password=bob". An odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		String form = Stream.iterate(0, i -> i < params.length, i -> i + 2)
				.map(i -> URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return http.send(HttpRequest.newBuilder(URI.create(host().baseUrl + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs the form and reads the JSON answer (null for an empty one). */
	public JSONObject postJson(String path, String... params) throws Exception {
		String body = post(path, params).body();
		return body.isEmpty() ? null : new JSONObject(body);
	}
}
