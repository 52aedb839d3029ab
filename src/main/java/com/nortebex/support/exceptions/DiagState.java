/*
 * Diagnostic states that an ErrorException carries and getDiagState returns.
 */
package com.nortebex.support.exceptions;

public enum DiagState {
    DIAG_GENERAL_ERROR,
    DIAG_CLIENT_CANT_CONNECT,
    DIAG_CONN_TIMEOUT_EXPIRED,
    DIAG_FUNC_SQNCE_ERR,
    DIAG_INVALID_AUTH_SPEC
}
