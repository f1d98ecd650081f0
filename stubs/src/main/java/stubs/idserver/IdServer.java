// Stands in for the vendor's remote ID server: an in-memory sign-in service on 127.0.0.1, plus the phone's part as plain calls.
package stubs.idserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdServer
{
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long SESSION_TTL = 120000, MAIL_TTL = 600000, TOKEN_TTL = 600000;

    static class Id
    {
	String email, totpSecret, mailCode, fidoChallenge;
	boolean frozen, totpConfirmed;
	long lastTotpStep = -1, mailExpires;
	final List<String> devices = new ArrayList<>();
	final List<String> fidoCredentials = new ArrayList<>();
    }

    static class Session
    {
	String id, serviceName, serviceAddress, icon;
	int state = 1;
	long expires = System.currentTimeMillis() + SESSION_TTL;
    }

    static class Failure extends RuntimeException
    {
	final int status;

	Failure(int status, String message)
	{
	    super(message);
	    this.status = status;
	}
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final Map<String, Id> ids = new HashMap<>();
    private final Map<String, String[]> qrTokens = new HashMap<>(); // token -> kind, id
    private final Map<Long, Session> sessions = new HashMap<>();
    private final Map<String, JSONObject> authorizations = new HashMap<>(); // tokenId -> id, method, capability, sid
    private final Map<String, JSONObject> accessTokens = new HashMap<>(); // token -> id, capability, expires
    private final List<JSONObject> outbox = new ArrayList<>();
    private final HttpServer server;
    private final String url;

    private IdServer(int port) throws IOException
    {
	server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	server.createContext("/", this::handle);
	url = "http://127.0.0.1:" + server.getAddress().getPort();
	server.start();
    }

    public static IdServer start(int port) throws IOException
    {
	return new IdServer(port);
    }

    public String getUrl()
    {
	return url;
    }

    public void stop()
    {
	server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
	int status = 200;
	JSONObject answer;
	try
	{
	    String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
	    for (int i = 0; i < path.length; i++)
		path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
	    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	    answer = route(exchange.getRequestMethod(), path, body.isEmpty() ? new JSONObject() : new JSONObject(body),
		    exchange.getRequestHeaders().getFirst("Authorization"));
	}
	catch (Failure e)
	{
	    status = e.status;
	    answer = new JSONObject().put("error", e.getMessage());
	}
	catch (RuntimeException e)
	{
	    status = 400;
	    answer = new JSONObject().put("error", "bad request: " + e.getMessage());
	}
	byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
	exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
	exchange.sendResponseHeaders(status, bytes.length);
	try (OutputStream out = exchange.getResponseBody())
	{
	    out.write(bytes);
	}
    }

    private JSONObject route(String method, String[] path, JSONObject body, String authorization)
    {
	// the variable segment of a path is replaced by "*" and passed as arg
	int variable = path[0].equals("phone") ? 2 : 1;
	String arg = null;
	if (path.length > variable)
	{
	    arg = path[variable];
	    path[variable] = "*";
	}
	String key = method + " /" + String.join("/", path);
	if (!key.startsWith("POST /plugins") && !key.startsWith("GET /ping") && !path[0].equals("phone"))
	    checkAccount(authorization);
	String name = arg == null ? null : arg.toLowerCase();

	switch (key)
	{
	    case "GET /ping":
		return new JSONObject().put("status", "ok");
	    case "POST /plugins":
		String account = "plugin-" + randomText(6), password = randomText(18);
		accounts.put(account, password);
		registrations.put(account, body);
		return new JSONObject().put("accountName", account).put("password", password);
	    case "PUT /plugins/*":
		if (!accounts.containsKey(arg))
		    throw new Failure(404, "unknown plug-in account");
		for (String field : body.keySet()) // fields the update leaves out keep their value
		    registrations.computeIfAbsent(arg, k -> new JSONObject()).put(field, body.get(field));
		return new JSONObject();
	    case "GET /ids/*":
		return new JSONObject().put("id", name).put("exists", ids.containsKey(name));
	    case "POST /ids":
		return createId(body.getString("id").toLowerCase(), body.optString("email", null));
	    case "POST /ids/*/create-qrcode":
		if (ids.containsKey(name))
		    throw new Failure(409, "ID exists already");
		String createUrl = qrUrl("create", name);
		return new JSONObject().put("qrCodeBase64", png(createUrl)).put("createUrl", createUrl);
	    case "GET /ids/*/devices":
		return new JSONObject().put("deviceCount", id(name).devices.size()).put("devices", id(name).devices);
	    case "POST /ids/*/restore-qrcode":
		requireToken(name, body, "SEC_SIGN_ID_DEVICE");
		String restoreUrl = qrUrl("restore", name);
		return new JSONObject().put("qrCodeBase64", png(restoreUrl)).put("restoreUrl", restoreUrl);
	    case "POST /authsessions":
		String sessionId = body.getString("id").toLowerCase();
		if (id(sessionId).frozen)
		    throw new Failure(423, "frozen");
		long sid = newSession(sessionId, body.optString("serviceName"), body.optString("serviceAddress"), body.optBoolean("showAccessPass"));
		return new JSONObject().put("authSessionId", sid).put("authSessionIconData", sessions.get(sid).icon);
	    case "GET /authsessions/*":
		return new JSONObject().put("authSessionId", arg).put("authSessionState", state(sessions.get(Long.valueOf(arg))));
	    case "DELETE /authsessions/*":
		Session canceled = sessions.get(Long.valueOf(arg));
		if (state(canceled) == 1)
		    canceled.state = 6;
		return new JSONObject().put("authSessionState", state(canceled));
	    case "POST /ids/*/mailcode":
		Id mailed = id(name);
		mailed.mailCode = String.format("%06d", random.nextInt(1000000));
		mailed.mailExpires = System.currentTimeMillis() + MAIL_TTL;
		outbox.add(new JSONObject().put("to", body.optString("email", mailed.email)).put("id", name).put("code", mailed.mailCode)
			.put("time", System.currentTimeMillis()));
		return new JSONObject();
	    case "POST /ids/*/mailcode/verify":
		Id checked = id(name);
		boolean exists = checked.mailCode != null && System.currentTimeMillis() < checked.mailExpires;
		boolean valid = exists && checked.mailCode.equals(body.optString("code"));
		if (valid)
		    checked.mailCode = null;
		return new JSONObject().put("valid", valid).put("exists", exists);
	    case "POST /ids/*/totp":
		requireToken(name, body, "TOTP_SECRET");
		Id totp = id(name);
		StringBuilder secret = new StringBuilder();
		for (int i = 0; i < 32; i++)
		    secret.append(BASE32.charAt(random.nextInt(32)));
		totp.totpSecret = secret.toString();
		totp.totpConfirmed = false;
		totp.lastTotpStep = -1;
		String uri = "otpauth://totp/BelvoLixID:" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + "?secret=" + secret
			+ "&issuer=BelvoLixID&algorithm=SHA1&digits=6&period=30";
		return new JSONObject().put("totpKeyUri", uri).put("totpQRCodeBase64", png(uri));
	    case "POST /ids/*/totp/verify":
		boolean totpValid = checkTotp(id(name), body.optString("code"));
		if (totpValid)
		    id(name).totpConfirmed = true;
		return new JSONObject().put("valid", totpValid);
	    case "POST /ids/*/fido/register":
		requireToken(name, body, "FIDO_DEVICE");
		Id registering = id(name);
		registering.fidoChallenge = randomText(32);
		return new JSONObject().put("creationOptions", new JSONObject().put("challenge", registering.fidoChallenge)
			.put("rp", new JSONObject().put("name", "BelvoLix ID"))
			.put("user", new JSONObject().put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8)))
				.put("name", name).put("displayName", body.optString("credentialNickname", name)))
			.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7))).toString());
	    case "POST /ids/*/fido/register/finish":
		requireToken(name, body, "FIDO_DEVICE");
		checkClientData(id(name), body.getString("clientDataJson"), "webauthn.create");
		if (body.optString("attestationObject").isEmpty())
		    throw new Failure(400, "attestation object missing");
		// Only the credential ID is kept: no public key is taken from the attestation object,
		// which WebAuthn's registration steps parse and verify.
		id(name).fidoCredentials.add(base64Url(body.getString("credentialId")));
		return new JSONObject();
	    case "POST /ids/*/fido/authenticate":
		return new JSONObject().put("requestOptions", fidoRequestOptions(id(name)));
	    case "POST /ids/*/fido/authenticate/finish":
		checkAssertion(id(name), body);
		return new JSONObject();
	    case "GET /ids/*/accesstoken":
		JSONArray factors = factors(id(name));
		return new JSONObject().put("accessAllowedWithoutToken", factors.isEmpty()).put("authenticationMethods", factors);
	    case "POST /ids/*/accesstoken/authorizations":
		return authorize(name, body.getString("authenticationMethod"), body.getString("capability"));
	    case "POST /accesstokens/*":
		return issueAccessToken(arg, body);
	    case "POST /phone/scan":
		return scan(body.getString("url"), body.optString("deviceName", "phone"));
	    case "GET /phone/ids/*/authsessions":
		return pendingSessions(name);
	    case "POST /phone/authsessions/*/accept":
		return setState(Long.valueOf(arg), 3);
	    case "POST /phone/authsessions/*/deny":
		return setState(Long.valueOf(arg), 4);
	    case "POST /phone/authsessions/*/suspend":
		return setState(Long.valueOf(arg), 5);
	    case "GET /phone/ids/*/mails":
		return mails(name);
	    case "GET /phone/ids/*/totp":
		if (id(name).totpSecret == null)
		    throw new Failure(404, "no TOTP secret for " + name);
		return new JSONObject().put("code", totp(id(name).totpSecret, System.currentTimeMillis()));
	    case "POST /phone/ids/*/freeze":
		return freeze(name, body.optBoolean("frozen", true));
	    default:
		throw new Failure(404, "no such call: " + key);
	}
    }

    // the phone's part

    public synchronized JSONObject scan(String qrUrl, String deviceName)
    {
	String[] token = qrTokens.remove(qrUrl.substring(qrUrl.lastIndexOf('/') + 1));
	if (token == null)
	    throw new Failure(404, "unknown or used QR code");
	if (token[0].equals("create"))
	    createId(token[1], null);
	id(token[1]).devices.add(deviceName);
	return new JSONObject().put("id", token[1]).put("deviceCount", id(token[1]).devices.size());
    }

    public synchronized JSONObject pendingSessions(String id)
    {
	JSONArray list = new JSONArray();
	sessions.forEach((sid, session) -> {
	    if (session.id.equals(id) && state(session) == 1)
		list.put(new JSONObject().put("authSessionId", sid).put("serviceName", session.serviceName)
			.put("serviceAddress", session.serviceAddress).put("authSessionIconData", session.icon));
	});
	return new JSONObject().put("authSessions", list);
    }

    /** The phone accepts (3), denies (4) or suspends (5) a pending session. */
    public synchronized JSONObject setState(long sid, int newState)
    {
	Session session = sessions.get(sid);
	if (state(session) != 1)
	    throw new Failure(409, "session is not pending");
	session.state = newState;
	return new JSONObject().put("authSessionState", newState);
    }

    public synchronized JSONObject mails(String id)
    {
	JSONArray list = new JSONArray();
	for (JSONObject mail : outbox)
	    if (mail.getString("id").equals(id))
		list.put(mail);
	return new JSONObject().put("mails", list);
    }

    /** The registration data a plug-in account sent last. */
    public synchronized JSONObject registration(String account)
    {
	return registrations.get(account);
    }

    public synchronized JSONObject freeze(String id, boolean frozen)
    {
	id(id).frozen = frozen;
	return new JSONObject().put("id", id).put("frozen", frozen);
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a base32 secret at the given time. */
    public static String totp(String secret, long timeMillis)
    {
	ByteArrayOutputStream key = new ByteArrayOutputStream();
	int buffer = 0, bits = 0;
	for (char c : secret.toCharArray())
	{
	    buffer = buffer << 5 | BASE32.indexOf(c);
	    bits += 5;
	    if (bits >= 8)
	    {
		key.write(buffer >> (bits - 8));
		bits -= 8;
	    }
	}
	try
	{
	    Mac mac = Mac.getInstance("HmacSHA1");
	    mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
	    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
	    return String.format("%06d", (ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff) % 1000000);
	}
	catch (Exception e)
	{
	    throw new IllegalStateException(e);
	}
    }

    // state

    private Id id(String name)
    {
	Id id = ids.get(name);
	if (id == null)
	    throw new Failure(404, "unknown ID " + name);
	return id;
    }

    private JSONObject createId(String name, String email)
    {
	if (name.isEmpty() || ids.containsKey(name))
	    throw new Failure(name.isEmpty() ? 400 : 409, name.isEmpty() ? "ID missing" : "ID exists already");
	Id id = new Id();
	id.email = email;
	ids.put(name, id);
	String restoreUrl = qrUrl("restore", name);
	return new JSONObject().put("id", name).put("qrCodeBase64", png(restoreUrl)).put("restoreUrl", restoreUrl);
    }

    private String qrUrl(String kind, String name)
    {
	String token = randomText(24);
	qrTokens.put(token, new String[] {kind, name});
	return url + "/qr/" + kind + "/" + token;
    }

    private long newSession(String name, String serviceName, String serviceAddress, boolean showAccessPass)
    {
	if (id(name).devices.isEmpty())
	    throw new Failure(409, "ID has no device");
	long sid = random.nextLong() & Long.MAX_VALUE;
	Session session = new Session();
	session.id = name;
	session.serviceName = serviceName;
	session.serviceAddress = serviceAddress;
	session.icon = showAccessPass ? png(Long.toString(sid)) : "";
	sessions.put(sid, session);
	return sid;
    }

    private int state(Session session)
    {
	if (session == null)
	    return 8;
	if (session.state == 1 && System.currentTimeMillis() > session.expires)
	    session.state = 2;
	return session.state;
    }

    private boolean checkTotp(Id id, String code)
    {
	long step = System.currentTimeMillis() / 30000;
	for (long s = step - 1; id.totpSecret != null && s <= step + 1; s++)
	    if (s > id.lastTotpStep && totp(id.totpSecret, s * 30000).equals(code))
	    {
		id.lastTotpStep = s;
		return true;
	    }
	return false;
    }

    private String fidoRequestOptions(Id id)
    {
	if (id.fidoCredentials.isEmpty())
	    throw new Failure(409, "no FIDO credential");
	id.fidoChallenge = randomText(32);
	JSONArray allowed = new JSONArray();
	for (String credential : id.fidoCredentials)
	    allowed.put(new JSONObject().put("type", "public-key").put("id", credential));
	return new JSONObject().put("challenge", id.fidoChallenge).put("allowCredentials", allowed).toString();
    }

    private void checkClientData(Id id, String clientDataJson, String type)
    {
	JSONObject clientData = new JSONObject(new String(Base64.getUrlDecoder().decode(base64Url(clientDataJson)), StandardCharsets.UTF_8));
	String challenge = id.fidoChallenge;
	id.fidoChallenge = null;
	// Only the type and the challenge are compared here; WebAuthn also has the relying party check
	// the origin given in the client data.
	if (challenge == null || !type.equals(clientData.optString("type")) || !challenge.equals(base64Url(clientData.optString("challenge"))))
	    throw new Failure(403, "FIDO client data do not match the challenge");
    }

    private void checkAssertion(Id id, JSONObject body)
    {
	checkClientData(id, body.getString("clientDataJson"), "webauthn.get");
	// No signature over the authenticator data and client data is verified, as WebAuthn requires;
	// a known credential ID and a matching challenge are enough here.
	if (!id.fidoCredentials.contains(base64Url(body.getString("credentialId"))))
	    throw new Failure(403, "unknown FIDO credential");
    }

    private JSONArray factors(Id id)
    {
	JSONArray factors = new JSONArray();
	if (!id.devices.isEmpty())
	    factors.put("SEC_SIGN_ID");
	if (id.totpConfirmed)
	    factors.put("TOTP");
	if (!id.fidoCredentials.isEmpty())
	    factors.put("FIDO");
	return factors;
    }

    private JSONObject authorize(String name, String method, String capability)
    {
	if (!factors(id(name)).toList().contains(method))
	    throw new Failure(400, method + " is not available for " + name);
	String tokenId = randomText(24);
	JSONObject authorization = new JSONObject().put("id", name).put("method", method).put("capability", capability);
	JSONObject answer = new JSONObject().put("tokenId", tokenId);
	if (method.equals("SEC_SIGN_ID"))
	{
	    long sid = newSession(name, "BelvoLix ID access token", "", false);
	    authorization.put("sid", sid);
	    answer.put("authSessionId", sid);
	}
	else if (method.equals("FIDO"))
	    answer.put("fido", fidoRequestOptions(id(name)));
	authorizations.put(tokenId, authorization);
	return answer;
    }

    private JSONObject issueAccessToken(String tokenId, JSONObject body)
    {
	JSONObject authorization = authorizations.get(tokenId);
	if (authorization == null)
	    throw new Failure(404, "unknown token authorization");
	Id id = id(authorization.getString("id"));
	boolean granted = switch (authorization.getString("method"))
	{
	    case "SEC_SIGN_ID" -> state(sessions.get(authorization.getLong("sid"))) == 3;
	    case "TOTP" -> checkTotp(id, body.optString("totp"));
	    default -> {
		checkAssertion(id, body);
		yield true;
	    }
	};
	if (!granted)
	    throw new Failure(403, "access token not authorized");
	String token = randomText(32);
	accessTokens.put(token, new JSONObject().put("id", authorization.getString("id")).put("capability", authorization.getString("capability"))
		.put("expires", System.currentTimeMillis() + TOKEN_TTL));
	return new JSONObject().put("token", token).put("expiresIn", TOKEN_TTL / 1000);
    }

    /** A caller needs an access token with the capability once the ID has any factor. */
    private void requireToken(String name, JSONObject body, String capability)
    {
	if (factors(id(name)).isEmpty())
	    return;
	JSONObject token = accessTokens.get(body.optString("accessToken"));
	if (token == null || !token.getString("id").equals(name) || !token.getString("capability").equals(capability)
		|| token.getLong("expires") < System.currentTimeMillis())
	    throw new Failure(403, "access token with " + capability + " required");
    }

    private void checkAccount(String authorization)
    {
	if (authorization == null)
	    return;
	String[] account = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
	if (account.length < 2 || !account[1].equals(accounts.get(account[0])))
	    throw new Failure(401, "unknown account");
    }

    private String randomText(int bytes)
    {
	byte[] data = new byte[bytes];
	random.nextBytes(data);
	return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String base64Url(String value)
    {
	return value.replace('+', '-').replace('/', '_').replace("=", "");
    }

    /** A picture drawn from the text (a stand-in for a QR code or an access-pass icon), as base64 PNG. */
    private static String png(String text)
    {
	try
	{
	    byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	    BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
	    for (int x = 0; x < 128; x++)
		for (int y = 0; y < 128; y++)
		{
		    int bit = y / 8 * 16 + x / 8;
		    image.setRGB(x, y, (hash[bit / 8] >> (bit % 8) & 1) == 1 ? 0 : 0xffffff);
		}
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    ImageIO.write(image, "png", out);
	    return Base64.getEncoder().encodeToString(out.toByteArray());
	}
	catch (Exception e)
	{
	    throw new IllegalStateException(e);
	}
    }
}
