/*
 * Holds the result of one query and reads the server's messages for it through the connection's
 * protocol stream, under the connection's lock. tryFinishReadingResult buffers DataRow messages
 * until the byte count reaches the buffer size or ReadyForQuery ends the result; an unfinished
 * result becomes the connection's streaming (LRS) result. moveToNextRow reads more messages only
 * when the queue is empty, getData decodes a column of the current row with the deserializer
 * chosen from the RowDescription, and close drains whatever is left.
 */
package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.deserializer.Deserializer;
import com.nortebex.deserializer.impl.IntervalYMDeserializerImpl;
import com.nortebex.deserializer.impl.MultiFormatDeserializerImpl;
import com.nortebex.deserializer.impl.NumericDeserializerImpl;
import com.nortebex.deserializer.impl.StringDeserializerImpl;
import com.nortebex.deserializer.impl.StructDeserializerImpl;
import com.nortebex.deserializer.impl.TimeDeserializerImpl;
import com.nortebex.deserializer.impl.TimestampDeserializerImpl;
import com.nortebex.deserializer.impl.TimestampTZDeserializerImpl;
import com.nortebex.deserializer.impl.UUIDDeserializerImpl;
import com.nortebex.deserializer.impl.VarBinaryDeserializerImpl;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.ServerErrorData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.HashMap;

// The rows of a query. Up to the result buffer size they are read at once; past it the rest
// stays on the wire (LRS) and is read as the rows are moved through.
public class VResultSet {

    /**
     * Columns with this type oid get the struct deserializer only when the connection requests
     * complex types.
     */
    public static final int ROW_OID = 300;

    private final VConnection m_conn;
    private final VStatement m_parentStatement;
    /**
     * Taken from the connection when the result is created; a later change to the connection's
     * setting does not affect this result.
     */
    private final long m_bufferSize;
    private final ArrayDeque<ResponseMessage> m_rows = new ArrayDeque<ResponseMessage>();
    /**
     * Sum of the lengths of queued DataRow messages: added when a row is queued and subtracted
     * when moveToNextRow takes it.
     */
    private long m_bufferedBytes;
    private ColumnDescription[] m_columns = new ColumnDescription[0];
    private Deserializer[] m_deserializers = new Deserializer[0];
    private byte[][] m_currentRow;
    private String m_commandTag;
    private boolean m_complete;
    /**
     * Counts the RowDescription messages seen; only rows that arrive while it is exactly 1 are
     * kept.
     */
    private int m_rowDescriptions;

    public VResultSet(VConnection conn) {
        m_conn = conn;
        m_parentStatement = conn.getCurrentStatement();
        m_bufferSize = conn.getResultBufferSize();
    }

    public ColumnDescription[] getColumns() {
        return m_columns;
    }

    public VStatement getParentStatement() {
        return m_parentStatement;
    }

    public long getResultBufferSize() {
        return m_bufferSize;
    }

    // Reads on while the unread rows fit the buffer; a result that does not end there streams
    public void tryFinishReadingResult() throws ErrorException {
        m_conn.lock();
        try {
            // With a buffer size of 0 no message is read here, so any result still open goes
            // straight into LRS. With 1000 bytes, reading stops after the first row that brings
            // the total to 1000 or more.
            while (!m_complete && m_bufferedBytes < m_bufferSize) {
                readMessage();
            }
            // The check keeps a result that is already the current LRS result from being
            // registered again.
            if (!m_complete && m_conn.getCurrentResult() != this) {
                m_conn.setInLRS(true);
                m_conn.setCurrentResult(this);
            }
        } finally {
            m_conn.unlock();
        }
    }

    public boolean moveToNextRow() throws ErrorException {
        m_conn.lock();
        try {
            // Reads until a row is queued or the result ends, so an empty queue on a finished
            // result returns false.
            while (m_rows.isEmpty() && !m_complete) {
                readMessage();
            }
            ResponseMessage row = m_rows.poll();
            // Cleared before the check so that after the last row, getData has no row from before.
            m_currentRow = null;
            if (row == null) {
                return false;
            }
            m_bufferedBytes -= row.getLength();
            // A DataRow holds a 16-bit column count, then for each column a 32-bit length and that
            // many bytes; a negative length marks a SQL NULL.
            m_currentRow = new byte[row.readShort()][];
            for (int i = 0; i < m_currentRow.length; i++) {
                int length = row.readInt();
                m_currentRow[i] = length < 0 ? null : row.readBytes(length);
            }
            return true;
        } finally {
            m_conn.unlock();
        }
    }

    // column is 0-based; returns true when more of the value remains past maxSize
    public boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException {
        byte[] value = m_currentRow[column];
        if (value == null) {
            data.setNull();
            return false;
        }
        HashMap<String, Object> session = new HashMap<String, Object>();
        // A fresh map is built on each call, so the deserializer always gets the connection's
        // present session time zone.
        session.put("sessiontimezone", m_conn.getSessionTimezone());
        try {
            return m_deserializers[column].deserialize(offset, maxSize, data, value, session);
        } catch (ErrorException e) {
            throw e;
        } catch (Exception e) {
            // ErrorExceptions pass through unchanged; any other failure is wrapped with the
            // column's index and name.
            throw new ClientErrorException("Cannot read column " + column + " (" + m_columns[column].getName() + "): " + e);
        }
    }

    // Reads the rest of the result off the wire
    public void close() throws ErrorException {
        m_conn.lock();
        try {
            while (!m_complete) {
                // Rows are dropped as they are read, so draining a large result does not build up
                // memory.
                m_rows.clear();
                readMessage();
            }
            m_rows.clear();
            m_bufferedBytes = 0;
            m_currentRow = null;
        } finally {
            m_conn.unlock();
        }
    }

    private void readMessage() throws ErrorException {
        ResponseMessage message;
        try {
            message = m_conn.getProtocolStream().readMessage();
        } catch (ErrorException e) {
            // Marks the result finished before the connection handles the read failure, so no
            // later call tries to read it again.
            m_complete = true;
            m_conn.handleError(false, e);
            throw e;
        }
        try {
            switch (message.getType()) {
                case 'T':
                    // Only the first statement that returns rows gives the result's rows
                    if (m_rowDescriptions++ == 0) {
                        readRowDescription(message);
                    }
                    break;
                case 'D':
                    if (m_rowDescriptions == 1) {
                        m_rows.add(message);
                        m_bufferedBytes += message.getLength();
                    }
                    break;
                case 'C':
                    // Each 'C' overwrites the tag, so the last completed statement's tag is the
                    // one checked at 'Z'.
                    m_commandTag = message.readString();
                    break;
                case 'E':
                    readError(message);
                    break;
                case 'Z':
                    m_complete = true;
                    // The third argument is true only when that last tag is ROLLBACK.
                    m_conn.setServerTxnState(((ReadyForQueryResponseMessage) message).getTxnState(), true, "ROLLBACK".equals(m_commandTag));
                    // Only the result registered as current clears LRS and runs the connection's
                    // queued LRS work.
                    if (m_conn.getCurrentResult() == this) {
                        m_conn.setInLRS(false);
                        m_conn.setCurrentResult(null);
                        m_conn.executeLRSWorkQueue();
                    }
                    break;
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            throw new ClientErrorException(e.getMessage());
        }
    }

    private void readRowDescription(ResponseMessage message) throws UnsupportedEncodingException {
        // The fields are read in wire order: name, table oid, column number, type oid, type size,
        // type modifier and format code. Java evaluates the constructor arguments left to right,
        // so the modifier is read before the format.
        m_columns = new ColumnDescription[message.readShort()];
        m_deserializers = new Deserializer[m_columns.length];
        for (int i = 0; i < m_columns.length; i++) {
            String name = message.readString();
            message.readInt(); // table OID
            message.readShort(); // column number
            int typeOid = message.readInt();
            message.readShort(); // type size
            m_columns[i] = new ColumnDescription(name, typeOid, message.readInt(), message.readShort());
            m_deserializers[i] = getDeserializer(m_columns[i]);
        }
    }

    private Deserializer getDeserializer(ColumnDescription column) {
        int oid = column.getTypeOid();
        int format = column.getFormatCode();
        switch (oid) {
            case 11:
            case 15:
                // The time, timestamp, numeric and UUID types are wrapped so the format code picks
                // the decoding; the binary and string types below ignore the format.
                return new MultiFormatDeserializerImpl(format, new TimeDeserializerImpl(oid));
            case 12:
                return new MultiFormatDeserializerImpl(format, new TimestampDeserializerImpl(oid));
            case 13:
                return new MultiFormatDeserializerImpl(format, new TimestampTZDeserializerImpl(oid));
            case 16:
                return new MultiFormatDeserializerImpl(format, new NumericDeserializerImpl(column.getTypeModifier()));
            case 20:
                return new MultiFormatDeserializerImpl(format, new UUIDDeserializerImpl());
            case 17:
            case 116:
            case 117:
                return new VarBinaryDeserializerImpl();
            case 114:
                // The type modifier's range bits: year 4, month 2, year to month 6
                int range = column.getTypeModifier() >>> 16;
                // Range 4 gives 101 and range 2 gives 102; any other range, including 6, gives
                // 107.
                return new IntervalYMDeserializerImpl(range == 4 ? 101 : range == 2 ? 102 : 107, format);
            case ROW_OID:
                if (m_conn.getRequestComplexTypes()) {
                    return new StructDeserializerImpl(column);
                }
                // Without complex types requested, a row column is read as text, the same as
                // unknown oids.
                return new StringDeserializerImpl();
            default:
                return new StringDeserializerImpl();
        }
    }

    // The connection reads on to ReadyForQuery (or closes on FATAL); the error goes to the caller
    private void readError(ResponseMessage message) throws ErrorException, UnsupportedEncodingException {
        ServerErrorData error = new ServerErrorData(message);
        m_conn.setCurrentServerErrorData(error);
        ErrorException exception = new ErrorException(DiagState.DIAG_GENERAL_ERROR, error.getErrorCode(), error.toString());
        // Marks the result complete so no further reads are made through this result.
        m_complete = true;
        m_conn.handleError(false, exception);
        throw exception;
    }
}
