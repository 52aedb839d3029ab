/*
 * Covers transaction and session behavior. It checks commit, rollback, savepoints and listener
 * events with autocommit off, and a rollback reported after a rollback-severity error. It also
 * checks read-only and isolation settings, locale, time zone and search path, MARS depending on
 * the server's protocol, and client info properties. listen registers a listener that appends
 * "commit" or "rollback" to a list the test inspects afterwards. one builds the single-row,
 * single-column shape that rows returns.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.stubs.VerticaStandIn;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.FeatureNotSupportedClientException;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionAndSessionTest extends StandInTest {

    static List<String> listen(VConnection connection) {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        connection.registerTransactionStateListener(new ITransactionStateListener() {
            public void notifyCommit() {
                events.add("commit");
            }

            public void notifyRollback() {
                events.add("rollback");
            }
        });
        return events;
    }

    static List<List<Object>> one(Object value) {
        return Arrays.asList(Arrays.asList(value));
    }

    @Test
    void commitsRollsBackAndUsesSavepointsWithAutocommitOff() throws Exception {
        VConnection connection = connect(s_server.getPort(), "autocommit", "false");
        List<String> events = listen(connection);
        rows(connection, "create table tx(id int)");
        rows(connection, "insert into tx values (1)");
        // The server state reads 'T' while the insert is uncommitted and 'I' after commit.
        assertEquals('T', connection.getServerTxnState());
        connection.commit();
        assertEquals('I', connection.getServerTxnState());
        rows(connection, "insert into tx values (2)");
        // The savepoint name contains a space, so this only works if the name is quoted in the SQL
        // sent.
        connection.createSavepoint("sp 1");
        rows(connection, "insert into tx values (3)");
        connection.rollback("sp 1");
        connection.releaseSavepoint("sp 1");
        // Row 3 is undone by the savepoint rollback, which leaves rows 1 and 2.
        assertEquals(Arrays.asList(Arrays.asList((Object) "1"), Arrays.asList((Object) "2")), rows(connection, "select id from tx order by id"));
        connection.rollback();
        // The full rollback undoes row 2, which leaves only the committed row 1. The listener saw
        // one commit and one rollback, so the savepoint rollback did not notify it.
        assertEquals(one("1"), rows(connection, "select count(*) from tx"));
        assertEquals(Arrays.asList("commit", "rollback"), events);

        // After property 19 is set to 1, an insert no longer leaves the server state at 'T'.
        connection.setProperty(19, new Variant(3, 1L));
        rows(connection, "insert into tx values (4)");
        assertEquals('I', connection.getServerTxnState());
        connection.close();
    }

    @Test
    void aRollbackSeverityErrorTellsTheListenerOfARollback() throws Exception {
        VConnection holder = connect(s_server.getPort(), "autocommit", "false");
        listen(holder);
        rows(holder, "create table locked(id int primary key, v int)");
        rows(holder, "insert into locked values (1, 0)");
        holder.commit();
        // holder commits the row and then updates it without committing, so its change to the row
        // stays open.
        rows(holder, "update locked set v = 1 where id = 1");

        VConnection waiter = connect(s_server.getPort(), "autocommit", "false");
        List<String> events = listen(waiter);
        // This select opens waiter's transaction, so the state is 'T' before the conflicting
        // update.
        rows(waiter, "select count(*) from locked");
        assertEquals('T', waiter.getServerTxnState());
        // The failed update must report ROLLBACK, return the state to 'I' and send one rollback
        // event to the listener, even though the code never called rollback.
        ErrorException error = assertThrows(ErrorException.class, () -> rows(waiter, "update locked set v = 2 where id = 1"));
        assertTrue(error.getMessage().contains("ROLLBACK"), error.getMessage());
        assertEquals('I', waiter.getServerTxnState());
        assertEquals(Arrays.asList("rollback"), events);
        holder.close();
        waiter.close();
    }

    @Test
    void appliesReadOnlyAndIsolationAndRefusesAnIllegalValue() throws Exception {
        // 8 is the value of java.sql.Connection.TRANSACTION_SERIALIZABLE, which is why the session
        // reports SERIALIZABLE.
        VConnection connection = connect(s_server.getPort(), "readonly", "true", "transactionisolation", "8");
        assertTrue(connection.isReadOnly());
        assertEquals(one("SERIALIZABLE"),
                rows(connection, "select isolation_level from information_schema.sessions where session_id = session_id()"));
        assertThrows(ErrorException.class, () -> rows(connection, "create table ro(id int)"));
        // After property 16 is set to 0, the CREATE TABLE refused above goes through. The value 2
        // is rejected in the client with ClientErrorException.
        connection.setProperty(16, new Variant(3, 0L));
        rows(connection, "create table ro(id int)");
        assertThrows(ClientErrorException.class, () -> connection.setProperty(16, new Variant(3, 2L)));
        connection.close();
    }

    @Test
    void setsLocaleTimeZoneAndSearchPath() throws Exception {
        VConnection setup = connect(s_server.getPort());
        // A separate connection creates both schemas and a table in s_two, so the search path
        // checked below has something to find.
        rows(setup, "create schema s_one; create schema s_two; create table s_two.only_two(v varchar(5));"
                + " insert into s_two.only_two values ('two')");
        setup.close();
        VConnection connection = connect(s_server.getPort(), "locale", "en_GB", "sessiontimezone", "America/New_York",
                "searchpath", "s_one, s_two");
        assertEquals("en_GB", connection.getServerLocale());
        // The search path comes back with the space dropped and each schema name quoted.
        assertEquals("\"s_one\",\"s_two\"", connection.getSearchPath());
        assertEquals(one("two"), rows(connection, "select v from only_two"));
        List<Object> zoned = rows(connection, "select timestamp with time zone '2024-01-15 12:00:00+00',"
                + " cast(timestamp '2024-07-01 08:30:00' as timestamp with time zone)").get(0);
        // America/New_York has a raw offset of -5 hours, -5 * 3600000 = -18000000 ms. The raw
        // offset excludes daylight saving.
        assertEquals(-5 * 3600000, ((TimestampTz) zoned.get(0)).getCalendar().getTimeZone().getRawOffset());
        // On July 1 New York is at UTC-4, so 08:30 local is 12:30 UTC.
        assertEquals(Instant.parse("2024-07-01T12:30:00Z").toEpochMilli(), ((TimestampTz) zoned.get(1)).getTime());
        connection.close();
    }

    @Test
    void enablesMarsOnlyWhereTheProtocolHasIt() throws Exception {
        VConnection old = connect(s_server.getPort());
        // Without the mars setting, turning MARS on is refused as unsupported. With mars=true it
        // is on and can be switched off.
        assertThrows(FeatureNotSupportedClientException.class, () -> old.setServerMarsEnabled(true));
        old.close();

        VConnection mars = connect(s_server.getPort(), "mars", "true");
        assertTrue(mars.getMarsEnabled());
        mars.setServerMarsEnabled(false);
        assertFalse(mars.getMarsEnabled());
        mars.close();

        // A server speaking protocol 3.5 still accepts the login with mars=true, but MARS stays
        // off.
        VerticaStandIn oldServer = Connections.server("--protocol", "3.5");
        VConnection refused = connect(oldServer.getPort(), "mars", "true");
        assertFalse(refused.getMarsEnabled());
        refused.close();
        oldServer.stop();
    }

    @Test
    void sendsTheApplicationNameAndKeepsOtherClientInfo() throws Exception {
        VConnection connection = connect(s_server.getPort());
        connection.setClientInfoProperty("APPLICATIONNAME", "reports");
        assertEquals(one("reports"), rows(connection, "select get_client_label()"));
        char[] user = new char[300];
        Arrays.fill(user, 'u');
        connection.setClientInfoProperty("CLIENTUSER", new String(user));
        // The 300-character value is kept as 255 characters.
        assertEquals(255, connection.getClientInfoProperty("CLIENTUSER").length());
        connection.setClientInfoProperty("CLIENTHOSTNAME", "host-1");
        assertEquals("host-1", connection.getClientInfoProperty("CLIENTHOSTNAME"));
        connection.close();
    }
}
