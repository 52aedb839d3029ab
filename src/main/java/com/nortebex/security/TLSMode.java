/*
 * The connection's TLS modes. fromString trims its text and matches it in any case against each
 * mode's toString spelling, so " Verify-CA " gives VERIFY_CA while "verify_ca" throws
 * IllegalArgumentException.
 */
package com.nortebex.security;

public enum TLSMode {
    DISABLE,
    PREFER,
    REQUIRE,
    VERIFY_CA,
    VERIFY_FULL;

    public static TLSMode fromString(String mode) {
        for (TLSMode value : values()) {
            if (value.toString().equalsIgnoreCase(mode.trim())) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown tlsmode: " + mode);
    }

    // The setting's spelling: disable, prefer, require, verify-ca, verify-full
    @Override
    public String toString() {
        return name().toLowerCase().replace('_', '-');
    }
}
