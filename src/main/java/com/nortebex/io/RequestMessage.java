package com.nortebex.io;

// A message to the server: its type byte and its body
public abstract class RequestMessage {

    private final char m_type;

    protected RequestMessage(char type) {
        m_type = type;
    }

    public char getType() {
        return m_type;
    }

    public abstract byte[] getBody();
}
