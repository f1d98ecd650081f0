package com.belvolix.atlassian.common.rest;

import static com.belvolix.TestHost.clientData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvolix.TestHost;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.idserver.IdServer;

public class BelvoLixIDServerRESTConnectorTest
{
    private static IdServer idServer;

    @BeforeClass
    public static void startIdServer() throws Exception
    {
	idServer = IdServer.start(0);
    }

    @AfterClass
    public static void stopIdServer()
    {
	idServer.stop();
    }

    @Before
    public void pointSettingsAtIdServer()
    {
	TestHost.standaloneSettings();
	BelvoLixIDCommonStaticAccessor.saveServerUrl(idServer.getUrl());
	BelvoLixIDCommonStaticAccessor.saveUseFallback(false);
    }

    @Test
    public void fallbackServerIsUsedOnlyWhenOnAndTheFirstFails() throws Exception
    {
	int closedPort = TestHost.closedPort();
	BelvoLixIDCommonStaticAccessor.saveServerUrl("http://127.0.0.1:" + closedPort);
	BelvoLixIDCommonStaticAccessor.saveFallbackServerUrl(idServer.getUrl());
	assertRESTException(() -> BelvoLixIDServerRESTConnector.checkBelvoLixID("fallback"));

	BelvoLixIDCommonStaticAccessor.saveUseFallback(true);
	assertFalse(BelvoLixIDServerRESTConnector.checkBelvoLixID("fallback"));
	assertFalse(BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl("http://127.0.0.1:" + closedPort));
	assertTrue(BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl(idServer.getUrl()));
    }

    @Test
    public void frozenIdGivesNullAndErrorStatusesBecomeExceptions() throws Exception
    {
	idServer.scan(BelvoLixIDServerRESTConnector.createBelvoLixID("frozen", "frozen@example.org").getRestoreUrl(), "phone");
	assertNotNull(BelvoLixIDServerRESTConnector.getAuthSession("frozen", "Crowd", "http://127.0.0.1", true));
	idServer.freeze("frozen", true);
	assertNull(BelvoLixIDServerRESTConnector.getAuthSession("frozen", "Crowd", "http://127.0.0.1", true));

	assertRESTException(() -> BelvoLixIDServerRESTConnector.createBelvoLixID("frozen", "frozen@example.org"));
	assertRESTException(() -> BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID("nobody"));

	BelvoLixIDRESTPluginRegistrationResponse account = BelvoLixIDServerRESTConnector.registerPlugin();
	BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] {account.getAccountName(), account.getPassword()});
	BelvoLixIDServerRESTConnector.updatePluginRegistration(null, null, "plug-in", null);
	BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] {account.getAccountName(), "wrong"});
	assertRESTException(() -> BelvoLixIDServerRESTConnector.checkBelvoLixID("frozen"));
    }

    @Test
    public void tokenRequestsCarryTheirFields() throws Exception
    {
	String id = "tokens";
	idServer.scan(BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(id).getCreateUrl(), "phone");
	BelvoLixIDRESTAccessTokenInfoResponse info = BelvoLixIDServerRESTConnector.getAccessTokenInfo(id);
	assertFalse(info.isAccessAllowedWithoutToken());
	assertArrayEquals(new BelvoLixIDRESTAuthenticationMethod[] {BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID}, info.getAuthenticationMethods());
	assertRESTException(() -> BelvoLixIDServerRESTConnector.getTOTPQRCode(id, null));

	// the plain request is granted once the phone accepts the session
	BelvoLixIDRESTAccessTokenAuthorizationResponse authorization = BelvoLixIDServerRESTConnector.requestAccessTokenAuthorization(id,
		BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID, Capability.TOTP_SECRET);
	BelvoLixIDRESTAccessTokenRequest plain = new BelvoLixIDRESTAccessTokenRequest(authorization.getTokenId());
	assertRESTException(() -> BelvoLixIDServerRESTConnector.requestAccessToken(plain));
	idServer.setState(authorization.getAuthSessionId(), 3);
	String totpUri = BelvoLixIDServerRESTConnector.getTOTPQRCode(id, BelvoLixIDServerRESTConnector.requestAccessToken(plain).getToken()).getTotpKeyUri();
	String secret = totpUri.substring(totpUri.indexOf("secret=") + 7, totpUri.indexOf('&', totpUri.indexOf("secret=")));
	assertTrue(BelvoLixIDServerRESTConnector.verifyOTPCode(id, IdServer.totp(secret, System.currentTimeMillis())));

	// the TOTP request carries the code (the current step is used up, the next one is in the window)
	String tokenId = BelvoLixIDServerRESTConnector.requestAccessTokenAuthorization(id, BelvoLixIDRESTAuthenticationMethod.TOTP, Capability.FIDO_DEVICE)
		.getTokenId();
	assertRESTException(() -> BelvoLixIDServerRESTConnector.requestAccessToken(new BelvoLixIDRESTAccessTokenTOTPRequest(tokenId, "wrong")));
	String fidoToken = BelvoLixIDServerRESTConnector
		.requestAccessToken(new BelvoLixIDRESTAccessTokenTOTPRequest(tokenId, IdServer.totp(secret, System.currentTimeMillis() + 30000))).getToken();

	// the FIDO request carries the credential and the signed client data
	String creationOptions = BelvoLixIDServerRESTConnector.startFIDORegister(id, "key", fidoToken).getCreationOptions();
	BelvoLixIDServerRESTConnector.finishFIDORegister(id, "credential", clientData("webauthn.create", creationOptions), "attestation", fidoToken);
	BelvoLixIDRESTAccessTokenAuthorizationResponse fido = BelvoLixIDServerRESTConnector.requestAccessTokenAuthorization(id,
		BelvoLixIDRESTAuthenticationMethod.FIDO, Capability.SEC_SIGN_ID_DEVICE);
	String restoreToken = BelvoLixIDServerRESTConnector.requestAccessToken(new BelvoLixIDRESTAccessTokenFIDORequest(fido.getTokenId(), "credential",
		clientData("webauthn.get", fido.getFido()), "authenticatorData", "signature", "user")).getToken();
	assertEquals(0, BelvoLixIDServerRESTConnector.getRestoreQRCode(id, restoreToken).getRestoreUrl().indexOf(idServer.getUrl()));
    }

    private interface RESTCall
    {
	void run() throws BelvoLixIDRESTException;
    }

    private static void assertRESTException(RESTCall call)
    {
	try
	{
	    call.run();
	    fail("BelvoLixIDRESTException expected");
	}
	catch (BelvoLixIDRESTException e)
	{
	}
    }
}
