/*
 * An ErrorException subtype that passes its diagnostic state, native error code and key unchanged
 * to the superclass.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

public class BadPropertyKeyException extends ErrorException {
    public BadPropertyKeyException(DiagState diagState, int nativeErrorCode, String key) {
        super(diagState, nativeErrorCode, key);
    }
}
