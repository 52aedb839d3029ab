package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Types;
import java.util.UUID;

// Holds one value read from a result, with its SQL type
public class DataWrapper {

    private int m_sqlType = Types.NULL;
    private Object m_value;

    public int getType() {
        return m_sqlType;
    }

    public Object getObject() {
        return m_value;
    }

    public void setNull() {
        set(Types.NULL, null);
    }

    public void setVarChar(String value) {
        set(Types.VARCHAR, value);
    }

    public void setLongVarChar(String value) {
        set(Types.LONGVARCHAR, value);
    }

    public String getVarChar() {
        return (String) m_value;
    }

    public void setNumeric(BigDecimal value) {
        set(Types.NUMERIC, value);
    }

    public void setInterval(Object value) {
        set(Types.OTHER, value);
    }

    public void setTime(Time value) {
        set(value instanceof TimeTz ? Types.TIME_WITH_TIMEZONE : Types.TIME, value);
    }

    public void setTimestamp(TimestampTz value) {
        set(Types.TIMESTAMP_WITH_TIMEZONE, value);
    }

    public void setGuid(UUID value) {
        set(Types.OTHER, value);
    }

    public void setVarBinary(byte[] value) {
        set(Types.VARBINARY, value);
    }

    public void setData(int sqlType, Object value) throws IncorrectTypeException {
        set(sqlType, value);
    }

    private void set(int sqlType, Object value) {
        m_sqlType = sqlType;
        m_value = value;
    }
}
