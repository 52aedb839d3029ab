/*
 * Parses a server error or notice body. The constructor reads a field-type byte and then its
 * string, stopping at a zero byte. It keeps severity S, SQL state C, message M and code V, and
 * skips the values of other fields. Fields that never arrive stay empty, or zero for the code.
 */
package com.nortebex.util;

import com.nortebex.io.ResponseMessage;

import java.io.UnsupportedEncodingException;

// The fields of a server's ErrorResponse or NoticeResponse
public class ServerErrorData {

    private String m_severity = "";
    private String m_sqlState = "";
    private String m_message = "";
    private int m_errorCode;

    public ServerErrorData(ResponseMessage message) throws UnsupportedEncodingException {
        for (byte field = message.readByte(); field != 0; field = message.readByte()) {
            String value = message.readString();
            if (field == 'S') {
                m_severity = value;
            } else if (field == 'C') {
                m_sqlState = value;
            } else if (field == 'M') {
                m_message = value;
            } else if (field == 'V') {
                // A V value that is not a decimal integer makes the constructor throw
                // NumberFormatException.
                m_errorCode = Integer.parseInt(value);
            }
        }
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public String getErrorLevel() {
        return m_severity;
    }

    @Override
    public String toString() {
        return "[Vertica][VJDBC](" + m_errorCode + ") " + m_severity + ": " + m_message + " [" + m_sqlState + "]";
    }
}
