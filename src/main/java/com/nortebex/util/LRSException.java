/*
 * A client error asking the caller to read or close the streamed large result before the named
 * operation.
 */
package com.nortebex.util;

public class LRSException extends ClientErrorException {
    public LRSException(String operation, long bufferSize) {
        super("Cannot " + operation + " while a result larger than the result buffer size (" + bufferSize
                + " bytes) is being streamed; read or close the result first");
    }
}
