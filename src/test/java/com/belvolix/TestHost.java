package com.belvolix;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.host.HostPluginSettings;
import stubs.host.HostRunner;

/**
 * Test helper: one host runner per test JVM, started in-process as the README's start does, and a browser-like client.
 */
public class TestHost {
	private static HostRunner.Host host;
	private static final Map<String, Object> changedSettings = new HashMap<>();

	public static synchronized HostRunner.Host host() throws Exception {
		if (host == null)
			host = HostRunner.start(0);
		return host;
	}

	/** Sets a global plug-in setting (null removes it) until restoreSettings() puts the old value back. */
	public static void setting(String key, Object value) throws Exception {
		Object old = host().hostContext.getBean(HostPluginSettings.class).createGlobalSettings().put(key, value);
		if (!changedSettings.containsKey(key))
			changedSettings.put(key, old);
	}

	public static void restoreSettings() throws Exception {
		for (Map.Entry<String, Object> changed : changedSettings.entrySet())
			host().hostContext.getBean(HostPluginSettings.class).createGlobalSettings().put(changed.getKey(), changed.getValue());
		changedSettings.clear();
	}

	/** A client with its own cookies, logged in at the host's login form unless user is null. */
	public static TestHost as(String user) throws Exception {
		TestHost client = new TestHost();
		if (user != null)
			client.post("/console/login.action", "username", user, "password", user);
		return client;
	}

	public final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host().baseUrl + path));
		if (headers.length > 0)
			request.headers(headers);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs the name/value pairs as a form. */
	public HttpResponse<String> post(String path, String... params) throws Exception {
		String form = Stream.iterate(0, i -> i < params.length, i -> i + 2)
				.map(i -> URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return http.send(HttpRequest.newBuilder(URI.create(host().baseUrl + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
