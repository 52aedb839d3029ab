/*
 * Sends a SQL string as one simple Query message and returns a VResultSet that has already read as
 * much of the reply as fits the connection's result buffer. The connection lock is held from the
 * send through that first read and released in every case.
 */
package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.io.ProtocolStream;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;

// Runs SQL with the simple Query message
public class SimpleQueryExecutor {

    private final VConnection m_conn;

    public SimpleQueryExecutor(VConnection conn) {
        m_conn = conn;
    }

    public VResultSet execute(String sql) throws ErrorException {
        return execute(sql, true);
    }

    // logSql: whether the SQL text may be written to the log
    public VResultSet execute(String sql, boolean logSql) throws ErrorException {
        ProtocolStream stream = m_conn.getProtocolStream();
        m_conn.lock();
        try {
            if (stream.isOpenChecking()) {
                // Runs only while the stream is open, passing the action's name and the
                // connection's buffer size.
                m_conn.ensureNotInLRS("execute a statement", m_conn.getResultBufferSize());
            }
            LogUtilities.logDebug(logSql ? "Executing: " + sql : "Executing a statement", m_conn.getConnectionLog());
            try {
                stream.sendQuery(sql);
            } catch (ErrorException e) {
                // The connection sees the send failure before the caller gets the same exception.
                m_conn.handleError(false, e);
                throw e;
            }
            // The result is created after the send, so it captures the statement and buffer size
            // current at that moment and reads this query's replies.
            VResultSet result = new VResultSet(m_conn);
            result.tryFinishReadingResult();
            return result;
        } finally {
            m_conn.unlock();
        }
    }
}
