/*
 * A warning that keeps only its message text.
 */
package com.nortebex.support;

public class Warning {

    private final String m_message;

    public Warning(WarningCode code, String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
