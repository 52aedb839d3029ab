/*
 * An ErrorException whose text joins the property name with the failed-property map's toString;
 * ErrorException then uses that text as its message key.
 */
package com.nortebex.support.exceptions;

import java.util.Map;

public class ClientInfoException extends ErrorException {
    public ClientInfoException(DiagState diagState, int nativeErrorCode, String property, Map<String, FailedPropertiesReason> failedProperties) {
        super(diagState, nativeErrorCode, "Failed to set client info property " + property + ": " + failedProperties);
    }
}
