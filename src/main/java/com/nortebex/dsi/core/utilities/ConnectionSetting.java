package com.nortebex.dsi.core.utilities;

import java.util.ArrayList;

// A setting that a connection request lacks: whether it is required, its legal values and its label
public class ConnectionSetting {

    private final boolean m_required;
    private ArrayList<Variant> m_values;
    private String m_label;

    public ConnectionSetting(boolean required) {
        m_required = required;
    }

    public boolean isRequired() {
        return m_required;
    }

    public ArrayList<Variant> getValues() {
        return m_values;
    }

    public void setValues(ArrayList<Variant> values) {
        m_values = values;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }
}
