/*
 * An ErrorException subtype that ProtocolStream throws when a login is rejected or its
 * authentication cannot be completed.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

public class BadAuthException extends ErrorException {
    public BadAuthException(DiagState diagState, int nativeErrorCode, String key) {
        super(diagState, nativeErrorCode, key);
    }
}
