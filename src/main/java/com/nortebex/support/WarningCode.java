/*
 * Warning kinds the driver can post; one, for a bad connection-string attribute.
 */
package com.nortebex.support;

public enum WarningCode {
    INVALID_CONNECTION_STRING_ATTRIBUTE
}
