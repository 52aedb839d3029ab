/*
 * An ErrorException in DIAG_INVALID_AUTH_SPEC; its text doubles as the message key.
 */
package com.nortebex.support.exceptions;

public class InvalidAuthorizationException extends ErrorException {
    public InvalidAuthorizationException(String message) {
        super(DiagState.DIAG_INVALID_AUTH_SPEC, 101, message);
    }
}
