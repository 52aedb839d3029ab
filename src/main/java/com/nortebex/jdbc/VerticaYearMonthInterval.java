package com.nortebex.jdbc;

// An interval of years and months; sqlType 101 year, 102 month, 107 year to month
public class VerticaYearMonthInterval {

    private final int m_sqlType;
    private final int m_years;
    private final int m_months;
    private final boolean m_negative;

    public VerticaYearMonthInterval(int sqlType, int years, int months, boolean negative) {
        m_sqlType = sqlType;
        m_years = years;
        m_months = months;
        m_negative = negative;
    }

    // The server's text form: "Y-M", "Y" or "M"
    @Override
    public String toString() {
        String value = m_sqlType == 101 ? String.valueOf(m_years)
                : m_sqlType == 102 ? String.valueOf(m_months) : m_years + "-" + m_months;
        return (m_negative ? "-" : "") + value;
    }
}
