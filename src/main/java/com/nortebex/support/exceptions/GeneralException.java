/*
 * An ErrorException built from a key and its params, with no cause.
 */
package com.nortebex.support.exceptions;

public class GeneralException extends ErrorException {
    public GeneralException(DiagState diagState, int nativeErrorCode, String key, String[] params) {
        super(diagState, nativeErrorCode, key, params, null);
    }
}
