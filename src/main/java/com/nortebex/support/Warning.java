package com.nortebex.support;

public class Warning {

    private final WarningCode m_code;
    private final String m_message;

    public Warning(WarningCode code, String message) {
        m_code = code;
        m_message = message;
    }

    public WarningCode getCode() {
        return m_code;
    }

    public String getMessage() {
        return m_message;
    }
}
