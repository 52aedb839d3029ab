/*
 * Checks how the driver finds and reaches a server. It covers trying backup nodes, following a
 * load-balancing redirect, filtering addresses by family, the login and network timeouts, and
 * opening sockets through a factory named by class. Most tests use the class-wide server from
 * StandInTest, and unreachable ports come from deadPort. CountingSocketFactory keeps a static
 * count of the sockets made through its no-argument method, and the last test reads that count
 * before and after one connect.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.stubs.VerticaStandIn;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.NonTransientConnectionException;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReachingTheServerTest extends StandInTest {

    static int deadPort() throws IOException {
        // Port 0 lets the system pick a free loopback port. Try-with-resources closes the socket
        // before the port is returned, so nothing is listening there when a connect is tried.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static class CountingSocketFactory extends SocketFactory {
        /**
         * The driver gets only the class name and makes its own instance, so the count must sit in
         * a static field the test can read.
         */
        static final AtomicInteger s_created = new AtomicInteger();

        /**
         * Only this unconnected-socket overload counts. The test expects exactly one increment per
         * connect, so the driver must create its socket here and connect it itself.
         */
        public Socket createSocket() {
            s_created.incrementAndGet();
            return new Socket();
        }

        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return new Socket(host, port, localHost, localPort);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return new Socket(host, port);
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return new Socket(address, port, localAddress, localPort);
        }
    }

    @Test
    void triesTheBackupNodesAndReportsTheLastFailure() throws Exception {
        int dead = deadPort();
        // The primary and the first backup are dead ports and the second backup is the live
        // server. The query works only if the driver moves past more than one failed address.
        VConnection connection = connect(dead, "backupservernode", "localhost:" + deadPort() + ", localhost:" + s_server.getPort());
        assertEquals(Arrays.asList(Arrays.asList((Object) "1")), rows(connection, "select 1"));
        connection.close();

        // With no live node left, the error message must begin with the primary's address,
        // localhost plus the dead port.
        ErrorException error = assertThrows(ErrorException.class, () -> connect(dead, "backupservernode", "localhost:" + deadPort()));
        assertTrue(error.getMessage().startsWith("Failed to connect to localhost:" + dead + "."), error.getMessage());
    }

    @Test
    void followsTheLoadBalancingRedirect() throws Exception {
        VerticaStandIn redirecting = Connections.server("--redirect", "localhost:" + s_server.getPort());
        VConnection direct = connect(s_server.getPort());
        // The table is created through a direct connection to the live server. Reading its count,
        // 0, through the redirecting port shows that the balanced session landed on the redirect
        // target.
        rows(direct, "create table redirected(id int)");
        VConnection balanced = connect(redirecting.getPort(), "connectionloadbalance", "true");
        assertEquals(Arrays.asList(Arrays.asList((Object) "0")), rows(balanced, "select count(*) from redirected"));
        balanced.close();
        // Load balancing turned on against a server with no redirect must still connect and query
        // normally.
        VConnection notRedirected = connect(s_server.getPort(), "connectionloadbalance", "true");
        rows(notRedirected, "select count(*) from redirected");
        notRedirected.close();
        direct.close();
        redirecting.stop();
    }

    @Test
    void filtersAddressesByThePreferredFamily() throws Exception {
        connect(s_server.getPort(), "preferredaddressfamily", "ipv4").close();
        ErrorException error = assertThrows(ErrorException.class,
                () -> connect(s_server.getPort(), "host", "127.0.0.1", "preferredaddressfamily", "ipv6"));
        assertTrue(error.getMessage().startsWith("Failed to connect"), error.getMessage());
    }

    @Test
    void endsAHangingLoginAtItsTimeouts() throws Exception {
        // The socket never calls accept, so connections only queue in its backlog of 5 and every
        // login hangs until a timeout ends it. The four connects below stay within that backlog.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int port = silent.getLocalPort();
            NonTransientConnectionException login = assertThrows(NonTransientConnectionException.class,
                    () -> connect(port, "logintimeout", "1"));
            assertTrue(login.getMessage().contains("Failed to establish a session after 1 seconds"), login.getMessage());
            // loginnodetimeout gives an ErrorException with this exact message.
            ErrorException node = assertThrows(ErrorException.class, () -> connect(port, "loginnodetimeout", "1"));
            assertEquals("timeout when connect to node after 1 seconds", node.getMessage());
            // A node that times out counts as failed: the next attempt takes the backup
            connect(port, "loginnodetimeout", "1", "logintimeout", "5", "backupservernode", "localhost:" + s_server.getPort()).close();
            // loginnetworktimeout limits reads during login, and its error says the read timed
            // out.
            ErrorException read = assertThrows(ErrorException.class, () -> connect(port, "loginnetworktimeout", "1"));
            assertTrue(read.getMessage().contains("timed out"), read.getMessage());
        }
    }

    @Test
    void timesOutSlowReadsAfterTheLogin() throws Exception {
        // The sleep below lasts 1000 ms. For the read to time out, the 100 must be a shorter span
        // than that sleep.
        VConnection connection = connect(s_server.getPort(), "networktimeout", "100", "networkbuffersize", "1024");
        // "if not exists" keeps this from failing when the alias is already on the shared server.
        rows(connection, "create alias if not exists sleep for 'java.lang.Thread.sleep'");
        String slow = "call sleep(1000)";
        ErrorException error = assertThrows(ErrorException.class, () -> rows(connection, slow));
        assertTrue(error.getMessage().contains("timed out"), error.getMessage());
        // A connection made with default settings gets the same limit after login through
        // setNetworkTimeout, and the slow call must fail there too.
        VConnection later = connect(s_server.getPort());
        later.setNetworkTimeout(100);
        assertThrows(ErrorException.class, () -> rows(later, slow));
        connection.close();
        later.close();
    }

    @Test
    void createsTheSocketWithTheNamedFactory() throws Exception {
        // The count is read first because other connects in the run may already have raised it.
        // Only the difference of one is checked.
        int before = CountingSocketFactory.s_created.get();
        connect(s_server.getPort(), "socketfactoryname", CountingSocketFactory.class.getName()).close();
        assertEquals(before + 1, CountingSocketFactory.s_created.get());
    }
}
