/*
 * Prefixes the message with the bracketed SQL state, so state S and text T give "[S] T".
 */
package com.nortebex.util;

public class FeatureNotSupportedClientException extends ClientErrorException {
    public FeatureNotSupportedClientException(String sqlState, String message, int vendorCode) {
        super("[" + sqlState + "] " + message);
    }
}
