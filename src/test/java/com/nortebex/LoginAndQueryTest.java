package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.stubs.VerticaStandIn;
import com.nortebex.support.exceptions.ErrorException;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.connection;
import static com.nortebex.Connections.rows;
import static com.nortebex.Connections.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Logs in against the shared server from StandInTest and checks session setup, password failures,
 * multi-row results and recovery after a server error. Each test opens its own connections and
 * closes those it expects to succeed; the MD5 test starts and stops its own server.
 */
class LoginAndQueryTest extends StandInTest {

    @Test
    void logsInAndSetsUpTheSession() throws Exception {
        // connsettings runs its SQL at login, and searchpath "s1, s2" comes back trimmed and
        // quoted as "s1","s2".
        VConnection connection = connect(s_server.getPort(), "sessionlabel", "label-1", "searchpath", "s1, s2",
                "connsettings", "create schema s1");
        assertEquals("24.01.0000", connection.getServerVersion());
        assertTrue(connection.isAutoCommitEnabled());
        assertEquals("\"s1\",\"s2\"", connection.getSearchPath());
        assertEquals(Arrays.asList(Arrays.asList((Object) "label-1")), rows(connection, "select get_client_label()"));
        // The property holds the same text as VDriver.SERVER_PRODUCT_NAME.
        assertEquals("Vertica Database", connection.getProperty(41).getString());
        connection.close();
        assertTrue(connection.isClosed());
        // A login still succeeds with the database default removed.
        connect(s_server.getPort(), "database", null).close();
    }

    @Test
    void refusesAWrongPasswordAndAMissingUser() throws Exception {
        BadAuthException wrong = assertThrows(BadAuthException.class, () -> connect(s_server.getPort(), "password", "nope"));
        // The server's refusal text, carrying 3781, must surface in the BadAuthException.
        assertTrue(wrong.getMessage().contains("3781"), wrong.getMessage());
        VConnection connection = connection();
        // With user removed the failure is still a BadAuthException, and its message names the
        // user setting.
        BadAuthException missing = assertThrows(BadAuthException.class, () -> connection.connect(settings(s_server.getPort(), "user", null)));
        assertTrue(missing.getMessage().contains("user"), missing.getMessage());
    }

    @Test
    void answersAnMD5PasswordRequest() throws Exception {
        // This server asks for MD5, so the driver must answer that password challenge, and a wrong
        // password must still be refused.
        VerticaStandIn md5 = Connections.server("--auth", "md5");
        connect(md5.getPort()).close();
        assertThrows(BadAuthException.class, () -> connect(md5.getPort(), "password", "nope"));
        md5.stop();
    }

    @Test
    void readsEveryRowAndColumn() throws Exception {
        VConnection connection = connect(s_server.getPort());
        rows(connection, "create table t1(id int, name varchar(10))");
        rows(connection, "insert into t1 values (1, 'one'), (2, null), (3, 'three')");
        // Integers come back as strings and an SQL null as null.
        assertEquals(Arrays.asList(Arrays.asList("1", "one"), Arrays.asList("2", null), Arrays.asList("3", "three")),
                rows(connection, "select id, name from t1 order by id"));
        // Only the first statement that returns rows gives rows, whether the result is read at once or streams
        VConnection streaming = connect(s_server.getPort(), "resultbuffersize", "10");
        // The second connection, with resultbuffersize 10, is the streaming case.
        for (VConnection c : Arrays.asList(connection, streaming)) {
            assertEquals(Arrays.asList(Arrays.asList((Object) "1"), Arrays.asList((Object) "2")),
                    rows(c, "create table if not exists t2(id int); select id from t1 where id < 3 order by id; select 'b' as y"));
        }
        streaming.close();
        connection.close();
    }

    @Test
    void aServerErrorLeavesTheConnectionUsable() throws Exception {
        VConnection connection = connect(s_server.getPort());
        ErrorException error = assertThrows(ErrorException.class, () -> rows(connection, "select * from missing_table"));
        // The message must name the table upper-cased.
        assertTrue(error.getMessage().contains("MISSING_TABLE"), error.getMessage());
        // A query after the error still succeeds, so the failed statement did not leave the
        // protocol out of step.
        assertEquals(Arrays.asList(Arrays.asList((Object) "2")), rows(connection, "select 1 + 1"));
        assertFalse(connection.isClosed());
        connection.close();
    }
}
