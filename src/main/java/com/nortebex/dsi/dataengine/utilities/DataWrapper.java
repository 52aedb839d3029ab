/*
 * A single mutable slot for one result value: each setter stores its argument as given in the same
 * field, whatever SQL type its name mentions, so only the last value set remains and getObject
 * returns it unchanged.
 */
package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.UUID;

// Holds one value read from a result
public class DataWrapper {

    private Object m_value;

    public Object getObject() {
        return m_value;
    }

    public void setNull() {
        m_value = null;
    }

    public void setVarChar(String value) {
        m_value = value;
    }

    public void setLongVarChar(String value) {
        m_value = value;
    }

    /**
     * Casts without a type check: after setNull it returns null, and after a setter that stored
     * something other than a String it throws ClassCastException.
     */
    public String getVarChar() {
        return (String) m_value;
    }

    public void setNumeric(BigDecimal value) {
        m_value = value;
    }

    public void setInterval(Object value) {
        m_value = value;
    }

    public void setTime(Time value) {
        m_value = value;
    }

    public void setTimestamp(TimestampTz value) {
        m_value = value;
    }

    public void setGuid(UUID value) {
        m_value = value;
    }

    public void setVarBinary(byte[] value) {
        m_value = value;
    }

    public void setData(int sqlType, Object value) throws IncorrectTypeException {
        m_value = value;
    }
}
