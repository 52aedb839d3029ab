/*
 * Rewraps an ErrorException, keeping its diagnostic state and message and passing it as cause.
 */
package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

public class TransactionStateException extends ErrorException {
    public TransactionStateException(ErrorException cause) {
        super(cause.getDiagState(), 101, cause.getMessage(), cause);
    }
}
