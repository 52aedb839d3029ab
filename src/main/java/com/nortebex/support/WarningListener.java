package com.nortebex.support;

import java.util.ArrayList;
import java.util.List;

// Collects the warnings posted on a connection for its caller to read
public class WarningListener {

    private final List<Warning> m_warnings = new ArrayList<Warning>();

    public synchronized void postWarning(Warning warning) {
        m_warnings.add(warning);
    }

    public synchronized List<Warning> getWarnings() {
        return new ArrayList<Warning>(m_warnings);
    }
}
