// Stand-in for an OAuth identity provider: a refresh-token grant at /token, token introspection at
// /introspect and OpenID discovery, over plain HTTP on the loopback address. For tests. Not a real IdP.
package com.nortebex.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityProviderStandIn {
    private final String m_clientId;
    private final String m_clientSecret;
    private final String m_refreshToken;
    private final int m_lifetime;
    private final Map<String, Long> m_tokens = new ConcurrentHashMap<>();
    private final SecureRandom m_random = new SecureRandom();
    private HttpServer m_server;

    public IdentityProviderStandIn(String clientId, String clientSecret, String refreshToken, int tokenLifetimeSeconds) {
        m_clientId = clientId;
        m_clientSecret = clientSecret;
        m_refreshToken = refreshToken;
        m_lifetime = tokenLifetimeSeconds;
    }

    public static void main(String[] args) throws IOException {
        IdentityProviderStandIn idp = new IdentityProviderStandIn(args[1], args[2], args[3],
                args.length > 4 ? Integer.parseInt(args[4]) : 3600);
        int port = idp.start(Integer.parseInt(args[0]));
        System.out.println("Identity provider stand-in listening on http://localhost:" + port);
    }

    public int start(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
        return m_server.getAddress().getPort();
    }

    public void stop() {
        if (m_server != null) {
            m_server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            JsonObject out = new JsonObject();
            if (path.equals("/.well-known/openid-configuration")) {
                // The discovery document holds only token_endpoint, while OpenID discovery also
                // requires fields such as issuer and jwks_uri.
                out.addProperty("token_endpoint", "http://localhost:" + m_server.getAddress().getPort() + "/token");
                reply(ex, 200, out);
            } else if (path.equals("/token")) {
                Map<String, String> form = form(ex);
                // grant_type is never read, so any form with the right client and refresh token
                // gets a token; an OAuth server rejects an unsupported grant_type.
                if (!m_clientId.equals(form.get("client_id")) || !m_clientSecret.equals(form.get("client_secret"))) {
                    reply(ex, 401, error("invalid_client", "Unknown client or wrong client secret"));
                } else if (!m_refreshToken.equals(form.get("refresh_token"))) {
                    reply(ex, 400, error("invalid_grant", "Unknown refresh token"));
                } else {
                    byte[] raw = new byte[32];
                    m_random.nextBytes(raw);
                    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
                    m_tokens.put(token, System.currentTimeMillis() + m_lifetime * 1000L);
                    // The reply has no token_type, which a standard OAuth token response must
                    // carry.
                    out.addProperty("access_token", token);
                    out.addProperty("expires_in", m_lifetime);
                    reply(ex, 200, out);
                }
            } else if (path.equals("/introspect")) {
                // Anyone may introspect here, whereas standard token introspection requires the
                // caller to be authenticated or otherwise authorized.
                Long expiry = m_tokens.get(form(ex).getOrDefault("token", ""));
                out.addProperty("active", expiry != null && expiry > System.currentTimeMillis());
                reply(ex, 200, out);
            } else {
                reply(ex, 404, error("not_found", path));
            }
        }
    }

    private static JsonObject error(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        return o;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
