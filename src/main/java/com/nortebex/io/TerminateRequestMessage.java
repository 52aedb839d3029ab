/*
 * A request message built with 'X' whose getBody always returns an empty array.
 */
package com.nortebex.io;

public class TerminateRequestMessage extends RequestMessage {

    public TerminateRequestMessage() {
        super('X');
    }

    @Override
    public byte[] getBody() {
        return new byte[0];
    }
}
