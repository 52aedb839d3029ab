/*
 * Creates GeneralExceptions with DIAG_GENERAL_ERROR and native code 101; their message is looked
 * up from the key and the optional params.
 */
package com.nortebex.support.exceptions;

public class ExceptionBuilder {

    public GeneralException createGeneralException(String key) {
        return createGeneralException(key, null);
    }

    public GeneralException createGeneralException(String key, String[] params) {
        return new GeneralException(DiagState.DIAG_GENERAL_ERROR, 101, key, params);
    }
}
