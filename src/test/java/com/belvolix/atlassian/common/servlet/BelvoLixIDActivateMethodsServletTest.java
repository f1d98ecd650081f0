/*
 * Tests the servlet that activates second factors, posting form parameters to one path as a
 * logged-in test client and reading the JSON answers, with the host's stub ID server in the
 * background. Helpers play the phone by scanning QR URLs and answering push sessions; others fetch
 * mailed codes, build FIDO answers and check audit entries. The tests follow each method from ID
 * creation to activation and the step-up in which an active factor must be proven before another
 * is added. Others cover failing session states, a frozen ID, callers without a proper login and
 * an unreachable server.
 */
package com.belvolix.atlassian.common.servlet;

import static com.belvolix.TestHost.activated;
import static com.belvolix.TestHost.clientData;
import static com.belvolix.TestHost.deadServer;
import static com.belvolix.TestHost.host;
import static com.belvolix.TestHost.mailsTo;
import static com.belvolix.TestHost.newUser;
import static com.belvolix.TestHost.setting;
import static com.belvolix.TestHost.storedId;
import static com.belvolix.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvolix.TestHost;

import java.util.Base64;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import stubs.idserver.IdServer;

public class BelvoLixIDActivateMethodsServletTest {

    /**
     * Every action goes to this one path; the first parameter, with an empty value, names the
     * action.
     */
    private static final String PATH = "/plugins/servlet/belvolixactivatemethods";

    @After
    public void restoreSettings() throws Exception {
        TestHost.restoreSettings();
    }

    private static JSONObject post(TestHost client, String... params) throws Exception {
        return client.postJson(PATH, params);
    }

    /** Values written with JSONObject.append come as one-element arrays. */
    static Object value(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        // When the key holds no array, the plain value is returned as it is.
        return array == null ? json.get(key) : array.get(0);
    }

    private static IdServer idServer() throws Exception {
        return host().idServer;
    }

    /** The phone answers the ID's one pending session with the state (3 accept, 4 deny, 5 suspend). */
    private static void phone(String id, int state) throws Exception {
        JSONArray pending = idServer().pendingSessions(id).getJSONArray("authSessions");
        // Exactly one pending session is required, so a leftover session from an earlier step
        // fails the test here.
        assertEquals(1, pending.length());
        idServer().setState(pending.getJSONObject(0).getLong("authSessionId"), state);
    }

    private static String mailCode(String id) throws Exception {
        JSONArray mails = idServer().mails(id).getJSONArray("mails");
        // Takes the last mail, which holds the most recent code for that ID.
        return mails.getJSONObject(mails.length() - 1).getString("code");
    }

    /** The params plus what a browser's authenticator sends back: a credential id and client data for the challenge in the options. */
    private static String[] fido(String type, String options, String... params) {
        // The four credential fields are appended after the given params, so the action name stays
        // first.
        return Stream.concat(Stream.of(params), Stream.of("credentialId", "credential", "clientDataJson", clientData(type, options))).toArray(String[]::new);
    }

    private static boolean audited(String user, String key) throws Exception {
        // Matches an entry whose message is the localized text for the key and that names the user
        // among its entities.
        return host().audit.stream().anyMatch(entry -> text(key).equals(entry.getEventMessage())
                && entry.getEntities().stream().anyMatch(entity -> user.equals(entity.getEntityName())));
    }

    /** A user whose new ID has the phone app on one device, push not yet activated; returns the ID. */
    private static String pushUser(TestHost client) throws Exception {
        // The first activation post creates the ID and returns QR data; scanning the saved URL as
        // "phone" adds the device.
        JSONObject qr = post(client, "activate-secsignid", "");
        idServer().scan((String) value(qr, "savedUrl"), "phone");
        return (String) value(qr, "qrID");
    }

    @Test
    public void activatePushAppCreatesTheIdAndActivatesWhenThePhoneAccepts() throws Exception {
        // With user informing switched on, mails are sent; they are counted at the end of the
        // first part.
        setting("com.belvolix.inform.user", "true");
        TestHost client = newUser("dave");
        JSONObject qr = post(client, "activate-secsignid", "");
        // "create" is true because the user had no ID yet, and the ID is stored for the user at
        // once, before any scan.
        assertEquals(true, value(qr, "create"));
        String pushId = (String) value(qr, "qrID");
        assertEquals(pushId, storedId("dave"));
        idServer().scan((String) value(qr, "savedUrl"), "phone");

        // Now that a device exists, a second post starts a push session instead of returning a QR
        // code.
        JSONObject auth = post(client, "activate-secsignid", "");
        assertEquals(pushId, value(auth, "secsignid"));
        // State 1 is the session pending before the phone answers; after the accept, the poll
        // returns 3 and two-step becomes active.
        assertEquals(1, post(client, "secsignid-checkauthsession-new", "").getInt("authSessionState"));
        phone(pushId, 3);
        assertEquals(3, post(client, "secsignid-checkauthsession-new", "").getInt("authSessionState"));
        assertTrue(activated("dave").isTwoStepActive());
        assertTrue(audited("dave", "secsignid.mail.changed.secsignid.activated"));
        assertEquals(2, mailsTo("dave@example.com").size());
        // Resets settings mid-test so the second user runs with the defaults.
        TestHost.restoreSettings();

        // an ID without a device (here made for mail OTP) gets the QR code that restores it on the phone
        TestHost mailUser = newUser("erin");
        String id = (String) value(post(mailUser, "activate-mailotp", ""), "secsignid");
        // The mail-OTP ID has no device, so the push request returns restore QR data carrying the
        // user's mail address.
        JSONObject restore = post(mailUser, "activate-secsignid", "");
        assertEquals("erin@example.com", value(restore, "qrMail"));
        idServer().scan((String) value(restore, "savedUrl"), "phone");
        // After the scan, push runs on the same ID instead of creating a new one.
        assertEquals(id, value(post(mailUser, "activate-secsignid", ""), "secsignid"));
    }

    @Test
    public void activateTotpWithACodeFromTheSecret() throws Exception {
        TestHost client = newUser("frank");
        JSONObject totp = post(client, "activate-totp", "");
        String secret = (String) value(totp, "totpQRSecret");
        // The QR URL embeds the same secret that is returned on its own.
        assertTrue(((String) value(totp, "totpQRUrl")).contains("secret=" + secret));
        assertEquals(storedId("frank"), value(totp, "secsignid"));

        // A wrong code yields the localized error and leaves TOTP inactive.
        JSONObject wrong = post(client, "activate-totp-check-new", "", "otpCode", "wrong");
        assertEquals(text("secsignid.messages.error.otp.wrong"), wrong.getString("errormsg"));
        assertFalse(activated("frank").isTotpActive());
        // The stub computes the valid code from the secret and the current time.
        assertTrue(post(client, "activate-totp-check-new", "", "otpCode", IdServer.totp(secret, System.currentTimeMillis())).getBoolean("success"));
        assertTrue(activated("frank").isTotpActive());
        assertTrue(audited("frank", "secsignid.mail.changed.totp.activated"));
    }

    @Test
    public void activateMailOtpWithTheMailedCode() throws Exception {
        TestHost client = newUser("grace");
        // Starting mail OTP creates and stores an ID for the user and mails a code for it.
        JSONObject sent = post(client, "activate-mailotp", "");
        String id = (String) value(sent, "secsignid");
        assertEquals(id, storedId("grace"));

        JSONObject wrong = post(client, "activate-mailotp-check-new", "", "mailCode", "wrong");
        assertEquals(text("secsignid.messages.error.mail.wrong"), wrong.getString("errormsg"));
        assertTrue(post(client, "activate-mailotp-check-new", "", "mailCode", mailCode(id)).getBoolean("success"));
        assertTrue(activated("grace").isMailOtpActive());
        assertTrue(audited("grace", "secsignid.mail.changed.mailotp.activated"));
    }

    @Test
    public void registerFidoKey() throws Exception {
        TestHost client = newUser("heidi");
        JSONObject start = post(client, "activate-fido", "", "credentialNickname", "key");
        // The nickname given at the start becomes the user display name in the WebAuthn creation
        // options.
        assertEquals("key", new JSONObject(start.getString("creationOptions")).getJSONObject("user").getString("displayName"));
        // Builds the finish request: the action, the attestation object, then the credential and
        // the "webauthn.create" client data.
        String[] key = fido("webauthn.create", start.getString("creationOptions"), "activate-fido-finish-register", "", "attestationObject", "a");
        assertTrue(post(client, key).getBoolean("success"));
        assertTrue(activated("heidi").isFidoActive());
        assertTrue(audited("heidi", "secsignid.mail.changed.fido.activated"));

        TestHost other = newUser("ivan");
        // The "exists" finish fails while no registration has been started, and succeeds once
        // activate-fido has run, activating FIDO without this test sending a credential.
        assertFalse(post(other, "activate-fido-finish-register-exists", "").getBoolean("success"));
        post(other, "activate-fido", "");
        assertTrue(post(other, "activate-fido-finish-register-exists", "").getBoolean("success"));
        assertTrue(activated("ivan").isFidoActive());
    }

    @Test
    public void stepUpWithEachActiveMethodBeforeActivatingAnother() throws Exception {
        TestHost client = newUser("judy");
        // without an ID there is nothing to prove with
        assertEquals(text("secsignid.messages.error.crowd.all"),
                post(client, "activate-method", "", "authentication-method", "totp", "method-to-activate", "totp").getString("errormsg"));
        String id = pushUser(client);
        JSONObject refused = post(client, "activate-totp", "");
        // The stub refuses to hand out the TOTP secret without an access token; the message is the
        // normal-user prefix followed by the server's text.
        assertEquals(text("secsignid.messages.error.rest.normal.user") + "access token with TOTP_SECRET required", refused.getString("errormsg"));
        assertFalse("the server was reached", refused.getString("errormsg").contains("could not be reached"));

        // push proves the user; the ID has a factor now, so the server wants an access token for the TOTP secret
        assertEquals(id, value(post(client, "activate-method", "", "authentication-method", "id", "method-to-activate", "totp"), "secsignid"));
        phone(id, 3);
        // The step-up poll uses the action without "-new" and returns 3 once the phone accepts.
        assertEquals(3, post(client, "secsignid-checkauthsession", "").getInt("authSessionState"));
        String secret = (String) value(post(client, "activate-totp", ""), "totpQRSecret");
        // Kept so the later proof can use a code for 30 seconds after this one.
        long now = System.currentTimeMillis();
        assertTrue(post(client, "activate-totp-check-new", "", "otpCode", IdServer.totp(secret, now)).getBoolean("success"));

        // TOTP proves the user for a FIDO key; without the token the server refuses the registration
        assertTrue(post(client, "activate-method", "", "authentication-method", "totp", "method-to-activate", "fido").getBoolean("success"));
        // TOTP was chosen as proof but no code has been checked yet, so there is no token and FIDO
        // registration fails.
        assertFalse(post(client, "activate-fido", "").getBoolean("success"));
        // check-old proves the existing TOTP with the later code, after which activate-fido
        // returns creation options.
        assertTrue(post(client, "activate-totp-check-old", "", "otpCode", IdServer.totp(secret, now + 30000)).getBoolean("success"));
        String options = post(client, "activate-fido", "").getString("creationOptions");
        assertTrue(post(client, fido("webauthn.create", options, "activate-fido-finish-register", "", "attestationObject", "a")).getBoolean("success"));

        // a refused FIDO proof gets no access token
        options = post(client, "activate-method", "", "authentication-method", "fido", "method-to-activate", "fido").getString("requestOptions");
        // The answer uses "webauthn.create" where authentication succeeds below with
        // "webauthn.get", so this proof fails.
        assertFalse(post(client, fido("webauthn.create", options, "activate-fido-finish-authenticate", "")).getBoolean("success"));

        // FIDO and mail OTP prove the user for mail OTP, which needs no token
        options = post(client, "activate-method", "", "authentication-method", "fido", "method-to-activate", "mail-otp").getString("requestOptions");
        assertTrue(post(client, fido("webauthn.get", options, "activate-fido-finish-authenticate", "")).getBoolean("success"));
        assertTrue(post(client, "activate-method", "", "authentication-method", "mail-otp", "method-to-activate", "mail-otp").getBoolean("success"));
        // The mailed code proves the user, and mail OTP activation needs no access token.
        assertTrue(post(client, "activate-mailotp-check-old", "", "mailCode", mailCode(id)).getBoolean("success"));
        assertTrue(activated("judy").isTotpActive() && activated("judy").isFidoActive());
        // mail OTP cannot get an access token
        refused = post(client, "activate-method", "", "authentication-method", "mail-otp", "method-to-activate", "totp");
        // Using mail OTP as proof for TOTP is refused with the generic error, because mail OTP
        // cannot obtain the token.
        assertEquals(text("secsignid.messages.error.crowd.all"), refused.getString("errormsg"));
    }

    @Test
    public void deniedExpiredSuspendedAndCancelledSessionsActivateNothing() throws Exception {
        TestHost client = newUser("mallory");
        String id = pushUser(client);
        // Each row pairs a phone state with the expected message key: 4 denied, 2 expired, 5
        // suspended.
        String[][] states = {{"4", "secsignid.messages.error.session.denied"}, {"2", "secsignid.messages.error.session.expired"},
                {"5", "secsignid.messages.error.session.suspended"}};
        for (String[] state : states) {
            // Each pass starts a fresh push session, so the phone helper finds exactly one
            // pending.
            post(client, "activate-secsignid", "");
            phone(id, Integer.parseInt(state[0]));
            JSONObject poll = post(client, "secsignid-checkauthsession-new", "");
            assertEquals(Integer.parseInt(state[0]), poll.getInt("authSessionState"));
            assertEquals(text(state[1]), poll.getString("errormsg"));
        }
        String sid = (String) value(post(client, "activate-secsignid", ""), "authsessionid");
        // Cancelling answers without JSON, so post returns null.
        assertNull(post(client, "cancel-secsignid", "", "authsessionid", sid));
        JSONObject poll = post(client, "secsignid-checkauthsession-new", "");
        // A cancelled session polls as state 6, reported with a warning rather than an error.
        assertEquals(6, poll.getInt("authSessionState"));
        assertEquals(text("secsignid.messages.warning.canceled"), poll.getString("errormsg"));
        assertFalse(activated("mallory").isTwoStepActive());
    }

    @Test
    public void frozenIdGetsNoSession() throws Exception {
        TestHost client = newUser("niaj");
        String id = pushUser(client);
        idServer().freeze(id, true);
        // For a frozen ID, the servlet answers with the frozen error and the stub has no pending
        // session.
        assertEquals(text("secsignid.messages.error.secsignid.frozen"), post(client, "activate-secsignid", "").getString("errormsg"));
        assertEquals(0, idServer().pendingSessions(id).getJSONArray("authSessions").length());
    }

    @Test
    public void anonymousAndBasicAuthSessionsAreNotAuthorized() throws Exception {
        // as(null) is a client without any login.
        assertEquals("User not authorized", post(TestHost.as(null), "activate-totp", "").getString("errormsg"));
        TestHost client = newUser("oscar");
        // After a request carrying Basic credentials, the same client's activation call is still
        // refused and no ID is stored.
        client.get("/console/secure/console.action", "Authorization", "Basic " + Base64.getEncoder().encodeToString("oscar:oscar".getBytes()));
        assertEquals("User not authorized", post(client, "activate-totp", "").getString("errormsg"));
        assertNull(storedId("oscar"));
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        TestHost client = newUser("peggy");
        deadServer();
        // With the ID server unreachable, mail OTP activation fails with the normal-user error
        // prefix and leaves the user without a stored ID.
        JSONObject answer = post(client, "activate-mailotp", "");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getString("errormsg").startsWith(text("secsignid.messages.error.rest.normal.user")));
        assertNull(storedId("peggy"));
    }
}
