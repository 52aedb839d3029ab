/*
 * Wraps a received message body in a ByteBuffer and reads it field by field from one shared
 * position, so fields must be read in their wire order, and each read consumes them.
 */
package com.nortebex.io;

import com.nortebex.core.VConnection;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

// A message from the server: its type byte and its body
public class ResponseMessage {

    private final char m_type;
    /**
     * ByteBuffer reads big-endian by default, which is the network byte order the protocol uses
     * for its integers.
     */
    private final ByteBuffer m_body;

    public ResponseMessage(char type, byte[] body) {
        m_type = type;
        m_body = ByteBuffer.wrap(body);
    }

    public char getType() {
        return m_type;
    }

    /**
     * The body length only: the type byte and the 4-byte length field were read off before
     * construction.
     */
    public int getLength() {
        return m_body.capacity();
    }

    public byte readByte() {
        return m_body.get();
    }

    public short readShort() {
        return m_body.getShort();
    }

    public int readInt() {
        return m_body.getInt();
    }

    /**
     * Throws BufferUnderflowException when fewer than count bytes remain.
     */
    public byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        m_body.get(bytes);
        return bytes;
    }

    public byte[] readRemaining() {
        return readBytes(m_body.remaining());
    }

    // Reads a null-terminated string
    public String readString() throws UnsupportedEncodingException {
        // Scans ahead with absolute gets, which leave the position alone, then reads the bytes and
        // skips the zero: for the body a, b, 0 at position 0 it returns ab and leaves the position
        // at 3. A body without a zero byte throws IndexOutOfBoundsException.
        int start = m_body.position();
        int end = start;
        while (m_body.get(end) != 0) {
            end++;
        }
        byte[] bytes = readBytes(end - start);
        m_body.get();
        return new String(bytes, VConnection.VERTICA_CHARSET);
    }
}
