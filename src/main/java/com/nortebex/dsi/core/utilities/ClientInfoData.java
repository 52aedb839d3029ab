package com.nortebex.dsi.core.utilities;

// Describes a client info property the connection knows
public class ClientInfoData {

    private final int m_maxLength;

    public ClientInfoData(String name, int maxLength, String defaultValue, String description) {
        m_maxLength = maxLength;
    }

    public int getMaxLength() {
        return m_maxLength;
    }
}
