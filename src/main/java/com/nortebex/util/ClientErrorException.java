/*
 * A general-error ErrorException with code 101 that is also a ClientException; its text serves as
 * the message key.
 */
package com.nortebex.util;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

public class ClientErrorException extends ErrorException implements ClientException {
    public ClientErrorException(String message) {
        super(DiagState.DIAG_GENERAL_ERROR, 101, message);
    }
}
