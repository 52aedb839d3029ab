package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.stubs.VerticaStandIn;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.security.auth.login.Configuration;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs an in-process Kerberos KDC and a test server that takes GSS logins, then checks that the
 * driver logs in with a user's password and reports failures as BadAuthException. start sets
 * JVM-wide Kerberos and JAAS properties and stop clears them, so these tests share that global
 * state with anything else running in the same JVM.
 */
class KerberosLoginTest {

    static final String SERVICE = "vertica/localhost@EXAMPLE.COM";

    @TempDir
    static Path s_dir;
    static SimpleKdcServer s_kdc;
    static VerticaStandIn s_server;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Opens and closes a socket on port 0 only to learn a free port number for the KDC.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        s_kdc = new SimpleKdcServer();
        s_kdc.setWorkDir(s_dir.toFile());
        s_kdc.setKdcRealm("EXAMPLE.COM");
        s_kdc.setKdcHost("localhost");
        s_kdc.setKdcTcpPort(port);
        s_kdc.setAllowUdp(false);
        s_kdc.init();
        s_kdc.start();
        s_kdc.createPrincipal("alice@EXAMPLE.COM", "alice-pw");
        // The service principal gets a random key, exported to the keytab the server side reads.
        s_kdc.createPrincipal(SERVICE);
        File keytab = s_dir.resolve("vertica.keytab").toFile();
        s_kdc.exportPrincipal(SERVICE, keytab);
        // verticajdbc is the client entry: it uses no ticket cache and may prompt, so the password
        // must come through a callback. verticaserver is the acceptor, which reads the service key
        // from the keytab. Backslashes become slashes so Windows paths parse.
        Path jaas = Files.writeString(s_dir.resolve("jaas.conf"), String.join("\n",
                "verticajdbc { com.sun.security.auth.module.Krb5LoginModule required",
                "  useTicketCache=false doNotPrompt=false; };",
                "verticaserver { com.sun.security.auth.module.Krb5LoginModule required",
                "  useKeyTab=true keyTab=\"" + keytab.getPath().replace("\\", "/") + "\" storeKey=true",
                "  isInitiator=false principal=\"" + SERVICE + "\"; };", ""));
        System.setProperty("java.security.krb5.conf", s_dir.resolve("krb5.conf").toString());
        System.setProperty("java.security.auth.login.config", jaas.toString());
        // Resetting the configuration makes JAAS reread it from the property just set instead of
        // keeping one loaded earlier.
        Configuration.setConfiguration(null);
        s_server = Connections.server("--auth", "gss", "--gss-entry", "verticaserver", "--user", "alice");
    }

    @AfterAll
    static void stop() throws Exception {
        // Undoes the JVM-wide settings so later tests in the same JVM do not see this KDC.
        s_server.stop();
        s_kdc.stop();
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty("java.security.auth.login.config");
        Configuration.setConfiguration(null);
    }

    @Test
    void logsInWithKerberos() throws Exception {
        VConnection connection = connect(s_server.getPort(), "user", "alice", "password", "alice-pw",
                "jaasconfigname", "verticajdbc");
        assertEquals(Arrays.asList(Arrays.asList((Object) "2")), rows(connection, "select 1 + 1"));
        connection.close();
    }

    @Test
    void refusesAWrongPassword() {
        // Kerberos refuses the password, and the driver reports that as a BadAuthException naming
        // the failed login.
        BadAuthException e = assertThrows(BadAuthException.class, () -> connect(s_server.getPort(),
                "user", "alice", "password", "nope"));
        assertTrue(e.getMessage().contains("Kerberos login failed"), e.getMessage());
    }

    @Test
    void refusesAServiceTheKdcLacks() {
        // The user is valid, but the ticket request for service nosuch fails at the KDC, and the
        // KDC's error text must reach the message.
        BadAuthException e = assertThrows(BadAuthException.class, () -> connect(s_server.getPort(),
                "user", "alice", "password", "alice-pw", "kerberosservicename", "nosuch"));
        assertTrue(e.getMessage().contains("Server not found in Kerberos database"), e.getMessage());
    }
}
