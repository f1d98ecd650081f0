/*
 * Drives the REST connector against a stub ID server started once for the class. Before each test,
 * settings are reset to point at that server with fallback off. The tests cover switching to the
 * fallback URL, turning an error status into BelvoLixIDRESTException, and the FIDO token flow from
 * registering a key to fetching a restore URL.
 */
package com.belvolix.atlassian.common.rest;

import static com.belvolix.TestHost.clientData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	// Port 0 lets the stub take a free port; getUrl() then reports the actual address.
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
	// A port with no server behind it, so calls to the primary URL fail to connect.
	int closedPort = TestHost.closedPort();
	BelvoLixIDCommonStaticAccessor.saveServerUrl("http://127.0.0.1:" + closedPort);
	BelvoLixIDCommonStaticAccessor.saveFallbackServerUrl(idServer.getUrl());
	// With fallback off, the failed primary call surfaces as a REST exception even though a
	// working fallback URL is saved.
	assertRESTException(() -> BelvoLixIDServerRESTConnector.checkBelvoLixID("fallback"));

	BelvoLixIDCommonStaticAccessor.saveUseFallback(true);
	// With fallback on, the call reaches the stub; the ID "fallback" was never created there, so
	// the check returns false rather than throwing.
	assertFalse(BelvoLixIDServerRESTConnector.checkBelvoLixID("fallback"));
	// testBelvoLixIDServerUrl reports an unreachable URL as false instead of throwing.
	assertFalse(BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl("http://127.0.0.1:" + closedPort));
	assertTrue(BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl(idServer.getUrl()));
    }

    @Test
    public void errorStatusBecomesAnException() throws Exception
    {
	// The stub answers an unknown ID with an error status, which the connector raises as an
	// exception.
	assertRESTException(() -> BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID("nobody"));
    }

    @Test
    public void fidoTokenRequestCarriesTheCredentialAndTheSignedClientData() throws Exception
    {
	// an ID without a device or other factor registers its first key without a token
	String id = "tokens";
	BelvoLixIDServerRESTConnector.createBelvoLixID(id, null);
	String creationOptions = BelvoLixIDServerRESTConnector.startFIDORegister(id, "key", null).getCreationOptions();
	// The client data is built for "webauthn.create" with the challenge from the creation options.
	BelvoLixIDServerRESTConnector.finishFIDORegister(id, "credential", clientData("webauthn.create", creationOptions), "attestation", null);

	// the FIDO request carries the credential and the signed client data
	BelvoLixIDRESTAccessTokenAuthorizationResponse fido = BelvoLixIDServerRESTConnector.requestAccessTokenAuthorization(id,
		BelvoLixIDRESTAuthenticationMethod.FIDO, Capability.SEC_SIGN_ID_DEVICE);
	// The token id from the authorization response ties this FIDO answer to that request; the
	// client data now uses "webauthn.get" and the options the server sent.
	String restoreToken = BelvoLixIDServerRESTConnector.requestAccessToken(new BelvoLixIDRESTAccessTokenFIDORequest(fido.getTokenId(), "credential",
		clientData("webauthn.get", fido.getFido()), "authenticatorData", "signature", "user")).getToken();
	// An indexOf of 0 means the restore URL starts with the stub server's URL.
	assertEquals(0, BelvoLixIDServerRESTConnector.getRestoreQRCode(id, restoreToken).getRestoreUrl().indexOf(idServer.getUrl()));
    }

    /**
     * A dedicated functional interface, because Runnable cannot throw the checked
     * BelvoLixIDRESTException.
     */
    private interface RESTCall
    {
	void run() throws BelvoLixIDRESTException;
    }

    private static void assertRESTException(RESTCall call)
    {
	try
	{
	    call.run();
	    // Reached only when the call returned normally; the empty catch is the passing path.
	    fail("BelvoLixIDRESTException expected");
	}
	catch (BelvoLixIDRESTException e)
	{
	}
    }
}
