/*
 * An ErrorException that hands every argument, the cause included, straight to the base
 * constructor.
 */
package com.nortebex.support.exceptions;

public class NonTransientConnectionException extends ErrorException {
    public NonTransientConnectionException(DiagState diagState, int nativeErrorCode, String key, String[] params, Throwable cause) {
        super(diagState, nativeErrorCode, key, params, cause);
    }
}
