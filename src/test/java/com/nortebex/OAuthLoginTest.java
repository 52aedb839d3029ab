/*
 * Checks OAuth logins against a token provider and a server pointed at that provider's
 * introspection endpoint, both started once for the class and stopped after it. The oauth helper
 * fetches a token straight from the provider's token endpoint. The tests pass tokens, refresh
 * settings, a discovery URL or a JSON config through connect, then check either for a working
 * query or for the exception type and its message. s_idp holds the provider's base URL, and every
 * endpoint URL below is built from it.
 */
package com.nortebex;

import com.nortebex.core.OAuthConnection;
import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.security.TrustStoreResolver;
import com.nortebex.stubs.IdentityProviderStandIn;
import com.nortebex.stubs.VerticaStandIn;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.util.ClientErrorException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OAuthLoginTest {

    static IdentityProviderStandIn s_provider;
    static VerticaStandIn s_server;
    static String s_idp;

    @BeforeAll
    static void start() throws Exception {
        s_provider = new IdentityProviderStandIn("client-1", "secret+1&=%", "refresh-1", 3600);
        // The value start returns is used as the port in the base URL, so the provider must be
        // running before the server is configured on the next line.
        s_idp = "http://localhost:" + s_provider.start(0);
        // The server is given the provider's introspection path, built from s_idp, which is why
        // this step comes after the provider has started.
        s_server = Connections.server("--auth", "oauth", "--introspect", s_idp + "/introspect");
    }

    @AfterAll
    static void stop() {
        s_server.stop();
        s_provider.stop();
    }

    static OAuthConnection oauth(String secret) {
        DSILogger log = new DSILogger("oauth-test.log");
        // The refresh token and client id match the ones the provider was built with in start.
        // Only the secret varies, so a test can pass the right secret or a wrong one.
        return new OAuthConnection("refresh-1", s_idp + "/token", "client-1", secret, "", "", new TrustStoreResolver(log), log);
    }

    static void assertLoggedIn(VConnection connection) throws Exception {
        // Expects exactly one row with one column holding the string "1". Closing afterwards gives
        // each login its own connection.
        assertEquals(Arrays.asList(Arrays.asList((Object) "1")), rows(connection, "select 1"));
        connection.close();
    }

    @Test
    void logsInWithAnAccessToken() throws Exception {
        // A token the provider really issued logs in. A token it never issued must fail with
        // InvalidAuthorizationException, not with a generic error.
        String token = oauth("secret+1&=%").GetActiveToken();
        assertLoggedIn(connect(s_server.getPort(), "user", null, "password", null, "oauthaccesstoken", token));
        assertThrows(InvalidAuthorizationException.class,
                () -> connect(s_server.getPort(), "user", null, "password", null, "oauthaccesstoken", "not-issued"));
    }

    @Test
    void refreshesARefusedTokenThroughTheTokenUrlTheDiscoveryUrlOrTheJsonConfig() throws Exception {
        // All three logins start from an access token the provider never issued, so each succeeds
        // only by refreshing with the refresh token and client credentials. They differ only in
        // where the token endpoint comes from.
        assertLoggedIn(connect(s_server.getPort(), "oauthaccesstoken", "expired", "oauthrefreshtoken", "refresh-1",
                "oauthtokenurl", s_idp + "/token", "oauthclientid", "client-1", "oauthclientsecret", "secret+1&=%"));
        // The token URL is set empty, so the endpoint has to be found through the discovery
        // document.
        assertLoggedIn(connect(s_server.getPort(), "oauthaccesstoken", "expired", "oauthrefreshtoken", "refresh-1", "oauthtokenurl", "",
                "oauthdiscoveryurl", s_idp + "/.well-known/openid-configuration", "oauthclientid", "client-1", "oauthclientsecret", "secret+1&=%"));
        // The JSON keys mix their case (OAuthTokenUrl, oauthclientid, OAuthClientSecret), and the
        // test still expects a login.
        assertLoggedIn(connect(s_server.getPort(), "oauthaccesstoken", "expired", "oauthrefreshtoken", "refresh-1", "oauthjsonconfig",
                "{\"OAuthTokenUrl\": \"" + s_idp + "/token\", \"oauthclientid\": \"client-1\", \"OAuthClientSecret\": \"secret+1&=%\"}"));
    }

    @Test
    void aWrongClientSecretEndsInTheProvidersAnswer() {
        OAuthConnection.OAuthTokenRefreshException error = assertThrows(OAuthConnection.OAuthTokenRefreshException.class,
                () -> connect(s_server.getPort(), "oauthaccesstoken", "expired", "oauthrefreshtoken", "refresh-1",
                        "oauthtokenurl", s_idp + "/token", "oauthclientid", "client-1", "oauthclientsecret", "wrong"));
        // The message must carry the provider's own error code, invalid_client, and not only a
        // generic refresh failure.
        assertTrue(error.getMessage().contains("invalid_client"), error.getMessage());
    }

    @Test
    void aPasswordOnlyServerGivesTheImproperOAuthError() throws Exception {
        VerticaStandIn passwordServer = Connections.server();
        ClientErrorException error = assertThrows(ClientErrorException.class,
                () -> connect(passwordServer.getPort(), "user", null, "password", null, "oauthaccesstoken", "any", "oauthrefreshtoken",
                        "refresh-1", "oauthtokenurl", s_idp + "/token", "oauthclientid", "client-1", "oauthclientsecret", "secret+1&=%"));
        // Against a server started with no auth options, the OAuth settings must end in a
        // ClientErrorException whose message has this prefix.
        assertTrue(error.getMessage().startsWith("Did not receive proper OAuth"), error.getMessage());
        passwordServer.stop();
    }

    @Test
    void refusesBadJsonConfig() {
        // Unparseable JSON must come out as OAuthConfigurationException, even though a refresh
        // token is given.
        assertThrows(OAuthConnection.OAuthConfigurationException.class,
                () -> connect(s_server.getPort(), "oauthrefreshtoken", "refresh-1", "oauthjsonconfig", "{bad"));
    }
}
