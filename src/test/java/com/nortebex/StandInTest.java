package com.nortebex;

import com.nortebex.stubs.VerticaStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

// A test class whose tests share one Vertica stand-in
abstract class StandInTest {

    /**
     * Shared by all tests in a subclass; started before the first test and stopped after the last.
     */
    static VerticaStandIn s_server;

    @BeforeAll
    static void startServer() throws Exception {
        s_server = Connections.server();
    }

    @AfterAll
    static void stopServer() {
        s_server.stop();
    }
}
