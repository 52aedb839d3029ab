/*
 * Checks TLS handling at login. The JDK keytool writes a key store, a certificate and a trust
 * store for each of two hosts into a temporary directory shared by the class. A plain server and
 * two TLS servers are then started, one with the localhost certificate and one with the
 * other.example certificate. Tests connect with tlsmode, ssl, key store, trust store or
 * socket-factory settings. Each one either runs a query or expects a GeneralException whose
 * message names the cause. TrustingFactory builds its own SSL context from the localhost trust
 * store and counts the sockets it wraps.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.stubs.VerticaStandIn;
import com.nortebex.support.exceptions.GeneralException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TlsLoginTest {

    /**
     * One password serves every store, for keytool, the servers, the connection settings and
     * TrustingFactory.
     */
    static final String PW = "changeit";
    /**
     * As a static field, the directory exists before start runs and is shared by every test in the
     * class.
     */
    @TempDir
    static Path s_dir;
    static String s_trust, s_otherTrust; // trusting the localhost certificate, the other.example one
    static VerticaStandIn s_plain, s_tls, s_other;

    // Per host: H.p12 (PKCS12 key store, self-signed RSA), H.cer, H-trust.p12 (trusts H.cer)
    @BeforeAll
    static void start() throws Exception {
        for (String h : new String[]{"localhost", "other.example"}) {
            keytool("-genkeypair", "-keystore", file(h + ".p12"), "-alias", "server", "-keyalg", "RSA", "-validity", "30",
                    "-dname", "CN=" + h, "-ext", "san=dns:" + h + (h.equals("localhost") ? ",ip:127.0.0.1" : ""));
            // Exporting the certificate and importing it into a new store gives each trust store
            // exactly one trusted certificate, for one server.
            keytool("-exportcert", "-keystore", file(h + ".p12"), "-alias", "server", "-file", file(h + ".cer"));
            keytool("-importcert", "-keystore", file(h + "-trust.p12"), "-noprompt", "-file", file(h + ".cer"));
        }
        s_trust = file("localhost-trust.p12");
        s_otherTrust = file("other.example-trust.p12");
        // The stores must exist before the TLS servers are started with them.
        s_plain = Connections.server();
        s_tls = Connections.server("--keystore", file("localhost.p12"), "--keystore-password", PW);
        s_other = Connections.server("--keystore", file("other.example.p12"), "--keystore-password", PW);
    }

    static String file(String name) {
        return s_dir.resolve(name).toString();
    }

    static void keytool(String... args) throws Exception {
        // Five fixed arguments come first: the tool path, -storetype PKCS12, -storepass and the
        // password. With 4 caller arguments the command has 9 entries.
        String[] command = new String[args.length + 5];
        System.arraycopy(new String[]{System.getProperty("java.home") + "/bin/keytool", "-storetype", "PKCS12", "-storepass", PW}, 0, command, 0, 5);
        System.arraycopy(args, 0, command, 5, args.length);
        // Merging stderr into stdout and reading it all before waitFor keeps the process from
        // stalling on a full pipe. The output becomes the failure message if the exit code is not
        // 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    @AfterAll
    static void stop() {
        s_plain.stop();
        s_tls.stop();
        s_other.stop();
    }

    static void queryWorks(VConnection connection) throws Exception {
        assertEquals(Arrays.asList(Arrays.asList((Object) "2")), rows(connection, "select 1 + 1"));
        connection.close();
    }

    static void fails(String part, VerticaStandIn server, String... settings) {
        GeneralException e = assertThrows(GeneralException.class, () -> connect(server.getPort(), settings));
        // Both the general prefix and the cause-specific text must appear in the message.
        assertTrue(e.getMessage().contains("Failed to connect to") && e.getMessage().contains(part), e.getMessage());
    }

    @Test
    void requireNeedsTlsAndPreferFallsBackToPlainText() throws Exception {
        // require needs a TLS server and refuses the plain one, while prefer falls back to plain
        // text on the plain server.
        queryWorks(connect(s_tls.getPort(), "tlsmode", "require"));
        fails("does not support TLS", s_plain, "tlsmode", "require");
        queryWorks(connect(s_plain.getPort(), "tlsmode", "prefer"));
    }

    @Test
    void loadsTheClientKeyStore() throws Exception {
        // The server's own key store doubles as the client key store. A missing file must be named
        // in the error.
        queryWorks(connect(s_tls.getPort(), "tlsmode", "require", "keystorepath", file("localhost.p12"), "keystorepassword", PW));
        fails("missing.p12", s_tls, "tlsmode", "require", "keystorepath", file("missing.p12"));
    }

    @Test
    void verifyCaChecksTheTrustStore() throws Exception {
        queryWorks(connect(s_tls.getPort(), "tlsmode", "verify-ca", "truststorepath", s_trust, "truststorepassword", PW));
        // The trust store for the other host does not hold the localhost certificate, so chain
        // validation fails with a PKIX error.
        fails("PKIX", s_tls, "tlsmode", "verify-ca", "truststorepath", s_otherTrust, "truststorepassword", PW);
    }

    @Test
    void verifyFullChecksTheHostName() throws Exception {
        queryWorks(connect(s_tls.getPort(), "tlsmode", "verify-full", "truststorepath", s_trust, "truststorepassword", PW));
        // The other.example trust store does trust this server's certificate. The failure comes
        // only from the host name localhost not matching the certificate.
        fails("does not match the host name localhost", s_other,
                "tlsmode", "verify-full", "truststorepath", s_otherTrust, "truststorepassword", PW);
    }

    @Test
    void sslTrueVerifiesTheCertificate() throws Exception {
        // ssl=true with a trust store that lacks the server's certificate must fail validation,
        // not accept any certificate.
        fails("PKIX", s_tls, "ssl", "true", "truststorepath", s_otherTrust, "truststorepassword", PW);
    }

    @Test
    void aSocketFactoryReplacesTheStores() throws Exception {
        int before = TrustingFactory.USES.get();
        // No trust store settings are given, so verify-ca can succeed only through the factory's
        // trust managers. The count has to rise, maybe by more than one.
        queryWorks(connect(s_tls.getPort(), "tlsmode", "verify-ca", "sslsocketfactoryname", TrustingFactory.class.getName()));
        assertTrue(TrustingFactory.USES.get() > before);
    }

    // Trusts the test trust store and counts the sockets it layers over the plain one
    public static class TrustingFactory extends SSLSocketFactory {
        static final AtomicInteger USES = new AtomicInteger();
        /**
         * null key managers mean no client certificate. The trust managers come only from the
         * localhost trust store, and passing null lets the context use its default source of
         * randomness.
         */
        private final SSLSocketFactory m_delegate;

        public TrustingFactory() throws Exception {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(KeyStore.getInstance(new File(s_trust), PW.toCharArray()));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            m_delegate = context.getSocketFactory();
        }

        /**
         * Only this overload, which layers TLS over an already connected socket, is counted. The
         * test therefore expects the driver to connect first and then wrap the socket here.
         */
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            USES.incrementAndGet();
            return m_delegate.createSocket(s, host, port, autoClose);
        }

        public String[] getDefaultCipherSuites() { return m_delegate.getDefaultCipherSuites(); }
        public String[] getSupportedCipherSuites() { return m_delegate.getSupportedCipherSuites(); }
        public Socket createSocket(String h, int p) throws IOException { return m_delegate.createSocket(h, p); }
        public Socket createSocket(InetAddress h, int p) throws IOException { return m_delegate.createSocket(h, p); }
        public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return m_delegate.createSocket(h, p, l, lp); }
        public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return m_delegate.createSocket(h, p, l, lp); }
    }
}
