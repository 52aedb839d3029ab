/*
 * Holds one column's name, type oid, type modifier and format code; VResultSet chooses the
 * column's deserializer from these.
 */
package com.nortebex.dataengine;

// One column of a RowDescription
public class ColumnDescription {

    private final String m_name;
    private final int m_typeOid;
    /**
     * For oid 16 this goes to the numeric deserializer; for oid 114 its upper 16 bits choose the
     * interval range.
     */
    private final int m_typeModifier;
    private final int m_formatCode;

    public ColumnDescription(String name, int typeOid, int typeModifier, int formatCode) {
        m_name = name;
        m_typeOid = typeOid;
        m_typeModifier = typeModifier;
        m_formatCode = formatCode;
    }

    public String getName() {
        return m_name;
    }

    public int getTypeOid() {
        return m_typeOid;
    }

    public int getTypeModifier() {
        return m_typeModifier;
    }

    public int getFormatCode() {
        return m_formatCode;
    }
}
