package com.nortebex.io;

import java.nio.charset.Charset;

// CopyFail: tells the server that the client ended a copy, with the reason
public class CopyErrorRequestMessage extends RequestMessage {

    private final String m_reason;

    public CopyErrorRequestMessage(Throwable cause) {
        super('f');
        m_reason = cause == null ? "Copy aborted by the client" : String.valueOf(cause.getMessage());
    }

    @Override
    public byte[] getBody() {
        return (m_reason + '\0').getBytes(Charset.forName("UTF-8"));
    }
}
