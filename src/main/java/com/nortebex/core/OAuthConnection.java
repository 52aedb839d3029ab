/*
 * Obtains an OAuth access token by posting a refresh-token grant to a token endpoint over HTTP(S).
 * Settings come from the constructor and can be overlaid by a JSON string through ParseJsonConfig,
 * which must run before GetActiveToken to have any effect because GetActiveToken reads the fields
 * as they stand. GetActiveToken optionally looks up the token endpoint in a discovery document
 * first, then calls GetTokenResponse and pulls access_token out of the reply. Each HTTPS
 * connection gets a socket factory built from the trust store resolver and the hostname setting
 * before any data is sent. Failures surface as the three unchecked inner exception types.
 */
package com.nortebex.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.security.TrustStoreResolver;
import com.nortebex.support.LogUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class OAuthConnection {
    String refreshToken;
    String tokenUrl;
    String clientId;
    String clientSecret;
    String discoveryUrl;
    String scope;
    /**
     * Starts true and can only be switched off, by ParseJsonConfig; nothing in the class sets it
     * back to true.
     */
    boolean validateCertHostname = true;

    TrustStoreResolver m_trustStore;
    DSILogger m_log;

    /**
     * Stores the arguments as given; tokenUrl, discoveryUrl, clientId, clientSecret and scope are
     * later checked with isEmpty or length, so a null here throws NullPointerException in
     * ParseJsonConfig when the JSON supplies that key, and a null discoveryUrl throws in every
     * GetActiveToken call.
     */
    public OAuthConnection(String refreshToken, String tokenUrl, String clientId, String clientSecret, String discoveryUrl, String scope, TrustStoreResolver trustStore, DSILogger log) {
        this.refreshToken = refreshToken;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.discoveryUrl = discoveryUrl;
        this.scope = scope;
        this.m_trustStore = trustStore;
        this.m_log = log;
    }

    //Helper to retrieve value from Json by the given field name, falling back to its lowercase form.
    private String ParseJsonField(JsonObject rootObject, String jsonFieldName) {
        // For "OAuthScope" a key "oauthscope" also matches, but "OAUTHSCOPE" does not. getAsString
        // throws for object, array and JSON null values, and that exception is not a
        // JsonSyntaxException.
        JsonElement element = rootObject.get(jsonFieldName);
        if (element != null) {
            return element.getAsString();
        } else {
            //If not found, try lowercase as well.
            element = rootObject.get(jsonFieldName.toLowerCase());
            if (element != null) {
                return element.getAsString();
            } else {
                // A missing key yields the empty string, which every caller treats as not set.
                return "";
            }
        }
    }

    /**
     * The JSON value always wins over the constructor value, with a warning when both are
     * non-empty: tokenUrl "a" plus {"OAuthTokenUrl":"b"} ends as "b". Empty or absent JSON values
     * leave the field unchanged.
     */
    public void ParseJsonConfig(String jsonConfig) {
        try {
            JsonParser parser = new JsonParser();
            // The root must be a JSON object; a well-formed array or primitive makes
            // getAsJsonObject throw IllegalStateException, which the catch below does not wrap.
            JsonObject root = parser.parse(jsonConfig).getAsJsonObject();

            String configValue = ParseJsonField(root, "OAuthTokenUrl");
            if (!configValue.isEmpty()) {
                if (!tokenUrl.isEmpty()) {
                    LogUtilities.logWarning("Value for field OAuthTokenUrl is set in both json config and direct parameter.", m_log);
                }
                tokenUrl = configValue;
            }

            configValue = ParseJsonField(root, "OAuthDiscoveryUrl");
            if (!configValue.isEmpty()) {
                if (!discoveryUrl.isEmpty()) {
                    LogUtilities.logWarning("Value for field OAuthDiscoveryUrl is set in both json config and direct parameter.", m_log);
                }
                discoveryUrl = configValue;
            }

            configValue = ParseJsonField(root, "OAuthClientId");
            if (!configValue.isEmpty()) {
                if (!clientId.isEmpty()) {
                    LogUtilities.logWarning("Value for field OAuthClientId is set in both json config and direct parameter.", m_log);
                }
                clientId = configValue;
            }

            configValue = ParseJsonField(root, "OAuthClientSecret");
            if (!configValue.isEmpty()) {
                if (!clientSecret.isEmpty()) {
                    LogUtilities.logWarning("Value for field OAuthClientSecret is set in both json config and direct parameter.", m_log);
                }
                clientSecret = configValue;
            }

            configValue = ParseJsonField(root, "OAuthScope");
            if (!configValue.isEmpty()) {
                if (!scope.isEmpty()) {
                    LogUtilities.logWarning("Value for field OAuthScope is set in both json config and direct parameter.", m_log);
                }
                scope = configValue;
            }

            String validString = ParseJsonField(root, "OAuthValidateHostname");
            // Only the exact lowercase string "false" turns validation off; "False" or "0" leave
            // it on.
            if (!validString.isEmpty() && validString.equals("false")) {
                validateCertHostname = false;
            }
        } catch (JsonSyntaxException ex) {
            // Only malformed JSON is wrapped; other runtime errors from parsing or field reads
            // propagate unchanged.
            throw new OAuthConfigurationException("Invalid JSON string provided for OAuth configuration", ex);
        }
    }

    private void SetHostnameValidation(HttpURLConnection connection) {
        if (!validateCertHostname && connection instanceof HttpsURLConnection) {
            HostnameVerifier verifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
        }
    }

    /**
     * Builds a fresh TLS context on every call from the resolver's key store; if that key store is
     * null, TrustManagerFactory falls back to the platform default trust. Both callers run this
     * inside their own catch-all blocks, so the OAuthConfigurationException thrown here reaches
     * outside code only as the cause of a refresh or discovery exception.
     */
    private void SetCustomizedSSLSocketFactory(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            try {
                KeyStore trustStore = m_trustStore.getKeyStore();

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers are passed, so no client certificate is offered, and the null
                // random source lets the platform pick one.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);

                LogUtilities.logInfo("set CustomizedSSLSocketFactory for OAuth", m_log);
            } catch (Exception e) {
                throw new OAuthConfigurationException("Cannot set Customized SSLSocketFactory", e);
            }
        }
    }

    /**
     * Takes the URL as a parameter rather than reading the field so GetActiveToken can pass a
     * discovered endpoint; returns the raw body decoded as UTF-8 and leaves JSON parsing to the
     * caller.
     */
    private String GetTokenResponse(String tokenUrl) {
        try {
            //Form message body.
            String body = "grant_type=refresh_token&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") + "&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
            if (scope != null && !scope.isEmpty()) {
                body += "&scope=" + URLEncoder.encode(scope, "UTF-8");
            }
            // After encoding the body is all ASCII, so Content-Length taken from these bytes
            // equals the string length and matches exactly what is written.
            byte[] bodyAsBytes = body.getBytes("UTF-8");
            int bodyLength = bodyAsBytes.length;

            //Arrange connection.
            URL url = new URL(tokenUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                //Setup request
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", Integer.toString(bodyLength));
                connection.setRequestProperty("charset", "UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // Both settings only affect the TLS handshake if applied before getOutputStream
                // opens the connection.
                SetCustomizedSSLSocketFactory(connection);
                SetHostnameValidation(connection);

                //Write message body.
                connection.getOutputStream().write(bodyAsBytes);

                //Fetch response
                BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                // getInputStream throws for HTTP error statuses, sending control to the catch
                // block, so this loop only sees successful responses and copies bytes until read
                // returns -1.
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                int b = bufferedInputStream.read();
                while (b != -1) {
                    responseBytes.write(b);
                    b = bufferedInputStream.read();
                }

                return responseBytes.toString("UTF-8");
            } catch (Exception exception) {
                //Read out error stream if possible.
                String errorText = "";
                // getErrorStream gives null when there is no error body or the connection never
                // opened; reading through a null stream then throws, so the inner catch runs and
                // the response text is lost.
                try {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getErrorStream());
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                    int b = bufferedInputStream.read();
                    while(b != -1) {
                        responseBytes.write(b);
                        b = bufferedInputStream.read();
                    }
                    errorText = responseBytes.toString("UTF-8");
                } catch (Exception readException) {
                    LogUtilities.logWarning("Error reading error stream from failed OAuth token refresh: " + readException.toString(), m_log);
                    // In both branches the original failure, not readException, becomes the cause.
                    throw new OAuthTokenRefreshException("Error when trying to refresh token", exception);
                }
                throw new OAuthTokenRefreshException("Error when trying to refresh token, response was: " + errorText, exception);
            } finally {
                //Close connection
                connection.disconnect();
            }
        } catch (OAuthTokenRefreshException rex) {
            // Rethrown as is so the generic catch below does not wrap an already specific failure
            // a second time.
            throw rex;
        } catch (Exception ex) {
            // Reached for failures outside the inner try, such as a malformed URL, a failed
            // openConnection or a null credential during encoding.
            throw new OAuthTokenRefreshException("Error connecting to token refresh server: ", ex);
        }
    }

    /**
     * Sends a GET to the discovery document and returns its token_endpoint string; a missing key
     * makes get return null, and the resulting NullPointerException is handled like any HTTP
     * failure, ending as an OAuthEndpointDiscoveryException.
     */
    private String DiscoverTokenEndpoint(String discoveryUrl) {
        try {
            //Arrange connection.
            URL url = new URL(discoveryUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                //Setup request
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                SetCustomizedSSLSocketFactory(connection);
                SetHostnameValidation(connection);

                //Fetch response
                BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                int b = bufferedInputStream.read();
                while (b != -1) {
                    responseBytes.write(b);
                    b = bufferedInputStream.read();
                }

                String response = responseBytes.toString("UTF-8");
                JsonParser parser = new JsonParser();
                JsonObject root = parser.parse(response).getAsJsonObject();
                return root.get("token_endpoint").getAsString();
            } catch (Exception exception) {
                //Read out error stream if possible.
                String errorText = "";
                try {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getErrorStream());
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                    int b = bufferedInputStream.read();
                    while(b != -1) {
                        responseBytes.write(b);
                        b = bufferedInputStream.read();
                    }
                    errorText = responseBytes.toString("UTF-8");
                } catch (Exception readException) {
                    LogUtilities.logWarning("Error reading error stream from failed OAuth token endpoint discovery: " + readException.toString(), m_log);
                    throw new OAuthEndpointDiscoveryException("Error when fetching token endpoints", exception);
                }
                throw new OAuthEndpointDiscoveryException("Error when fetching token endpoints, response was: " + errorText, exception);
            } finally {
                //Close connection
                connection.disconnect();
            }
        } catch (OAuthEndpointDiscoveryException dex) {
            // Rethrown unchanged so the generic catch does not wrap it again.
            throw dex;
        } catch (Exception ex) {
            throw new OAuthEndpointDiscoveryException("Error connecting to identity provider: ", ex);
        }
    }

    /**
     * Whenever discoveryUrl is non-empty, the discovered endpoint replaces tokenUrl, which is then
     * ignored; nothing is cached, so each call makes one or two HTTP requests and leaves the
     * tokenUrl field untouched.
     */
    public String GetActiveToken() {
        String tokenUrl = this.tokenUrl;
        if (this.discoveryUrl.length() > 0) {
            tokenUrl = DiscoverTokenEndpoint(this.discoveryUrl);
        }

        String jsonResponse = GetTokenResponse(tokenUrl);
        try {
           JsonObject responseObject = (new JsonParser()).parse(jsonResponse).getAsJsonObject();
           // A reply without access_token makes get return null; the NullPointerException is
           // wrapped like any parse error.
           return responseObject.get("access_token").getAsString();
        } catch (Exception exception) {
            throw new OAuthTokenRefreshException("Failed when parsing token refresh response. ", exception);
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an OAuthConnection and is created only
     * from its instance methods; outside code refers to it as
     * OAuthConnection.OAuthConfigurationException, and likewise for the two classes below.
     */
    public class OAuthConfigurationException extends RuntimeException {
        public OAuthConfigurationException(String errorMessage, Exception innerException) {
            super(errorMessage, innerException);
        }
    }

    public class OAuthTokenRefreshException extends RuntimeException {
        public OAuthTokenRefreshException(String errorMessage, Exception innerException) {
            super(errorMessage, innerException);
        }
    }

    public class OAuthEndpointDiscoveryException extends RuntimeException {
        public OAuthEndpointDiscoveryException(String errorMessage, Exception innerException) {
            super(errorMessage, innerException);
        }
    }
}
