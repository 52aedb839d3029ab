/*
 * Covers streaming of large results (the connection's LRS state), work queued for the end of a
 * stream, other statements issued mid-stream, cancelling from another thread, liveness after the
 * server stops, and ending or aborting a copy. The stream helper runs a query over system_range(1,
 * n), which gives n rows. After execute returns, the connection is still streaming until the rows
 * are read or something ends the stream.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dataengine.SimpleQueryExecutor;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dataengine.VStreamQueryExecutor;
import com.nortebex.stubs.VerticaStandIn;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.LRSException;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamingCancelAndHealthTest extends StandInTest {

    static VResultSet stream(VConnection connection, int rows) throws ErrorException {
        return new SimpleQueryExecutor(connection).execute("select x from system_range(1, " + rows + ")");
    }

    @Test
    void streamsALargeResultAndRunsQueuedWorkAtItsEnd() throws Exception {
        VConnection connection = connect(s_server.getPort());
        // The queued work must not run until rows has read all 10000 rows. After that, the stream
        // is over and the current result is cleared.
        VResultSet result = stream(connection, 10000);
        assertTrue(connection.inLRS());
        final List<String> work = new ArrayList<String>();
        connection.enqueueLRSWork(() -> work.add("ran"));
        assertEquals(10000, rows(result).size());
        assertFalse(connection.inLRS());
        assertNull(connection.getCurrentResult());
        assertEquals(1, work.size());
        connection.close();
    }

    @Test
    void anotherStatementWhileStreamingFinishesTheResultOrIsRefused() throws Exception {
        VConnection connection = connect(s_server.getPort());
        stream(connection, 10000);
        // While a 10000-row stream is open, setServerLocale is refused with LRSException, while
        // commit ends the stream.
        assertThrows(LRSException.class, () -> connection.setServerLocale("de_DE", true));
        connection.commit();
        assertFalse(connection.inLRS());

        VResultSet result = stream(connection, 1000);
        assertTrue(connection.inLRS());
        // 800 of the 1000 rows are read before the locale change. The change then ends streaming,
        // and the remaining 1000 - 800 = 200 rows must still be readable from the result.
        for (int i = 0; i < 800; i++) {
            result.moveToNextRow();
        }
        connection.setServerLocale("de_DE", true);
        assertFalse(connection.inLRS());
        assertEquals(200, rows(result).size());
        connection.close();
    }

    @Test
    void cancelsTheRunningStatement() throws Exception {
        final VConnection connection = connect(s_server.getPort());
        final VStatement statement = connection.createStatement();
        // The statement must be registered as current for cancelCurrentStatement to have a target.
        // The thread sends a cancel every 200 ms, so a cancel that arrives before the query starts
        // does not end the test.
        connection.setCurrentStatement(statement);
        final AtomicBoolean done = new AtomicBoolean();
        Thread canceller = new Thread(() -> {
            try {
                while (!done.get()) {
                    Thread.sleep(200);
                    connection.cancelCurrentStatement(statement);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        canceller.start();
        ErrorException error = assertThrows(ErrorException.class,
                () -> rows(connection, "select sum(x * 2) from system_range(1, 2000000000)"));
        // The statement is cleared and the thread is stopped and joined before the connection is
        // used again. The later select 1 shows the connection still works after the cancel.
        connection.setCurrentStatement(null);
        done.set(true);
        canceller.join();
        assertTrue(error.getMessage().contains("Execution canceled by operator"), error.getMessage());
        assertEquals(1, rows(connection, "select 1").size());
        connection.close();
    }

    @Test
    void isAliveUntilTheServerGoesAndAFatalErrorClosesTheConnection() throws Exception {
        // This test uses its own server because it stops it partway through.
        VerticaStandIn server = Connections.server();
        VConnection probed = connect(server.getPort());
        VConnection querying = connect(server.getPort());
        assertTrue(probed.isAlive());
        server.stop();
        // Once the server is gone, isAlive returns false and also closes the connection. The other
        // connection's failing query closes it as well.
        assertFalse(probed.isAlive());
        assertTrue(probed.isClosed());
        assertThrows(ErrorException.class, () -> rows(querying, "select 1"));
        assertTrue(querying.isClosed());
    }

    @Test
    void endsTheCurrentCopyOnRollbackAndReportsAnInterruptedStreamingInsert() throws Exception {
        VConnection connection = connect(s_server.getPort(), "streamingbatchinsert", "true", "networktimeout", "5000");
        final AtomicInteger ended = new AtomicInteger();
        // The lambda acts as the copy executor's end. Rollback must call it exactly once and then
        // clear the current copy.
        connection.setCurrentCopy(ended::incrementAndGet);
        connection.rollback();
        assertEquals(1, ended.get());
        assertNull(connection.getCurrentCopyExecutor());

        // This executor reports 2 pending batches, so endCurrentCopy must refuse. The copy stays
        // current and its endCopy is not called, and the count stays at 1.
        VStreamQueryExecutor pending = new VStreamQueryExecutor() {
            public boolean getIsPreparedExecuteBatch() {
                return false;
            }

            public int getBatchCount() {
                return 2;
            }

            public void endCopy() {
                ended.incrementAndGet();
            }
        };
        connection.setCurrentCopy(pending);
        ErrorException error = assertThrows(ErrorException.class, connection::endCurrentCopy);
        assertTrue(error.getMessage().startsWith("A streaming batch insert is still in progress"), error.getMessage());
        assertEquals(pending, connection.getCurrentCopyExecutor());
        assertEquals(1, ended.get());

        // Rollback sends CopyFail for the pending batch and reads the server's answer to it
        connection.rollback();
        assertNull(connection.getCurrentCopyExecutor());
        // After rollback the stream must reset to a message of type 'Z', and a plain query must
        // work again.
        connection.abortCurrentCopy();
        assertEquals('Z', connection.getProtocolStream().resetProtocolState("The copy's end", false).getType());
        assertEquals(1, rows(connection, "select 1").size());
        connection.close();
    }
}
