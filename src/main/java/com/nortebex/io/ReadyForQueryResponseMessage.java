package com.nortebex.io;

public class ReadyForQueryResponseMessage extends ResponseMessage {

    public ReadyForQueryResponseMessage(byte[] body) {
        super('Z', body);
    }

    // 'I' idle, 'T' in a transaction, 'E' in a failed transaction
    public char getTxnState() {
        return (char) readByte();
    }
}
