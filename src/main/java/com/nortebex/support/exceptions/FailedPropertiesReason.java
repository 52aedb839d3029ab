/*
 * Reasons a client info property could not be set; UNKNOWN is the one value.
 */
package com.nortebex.support.exceptions;

public enum FailedPropertiesReason {
    UNKNOWN
}
