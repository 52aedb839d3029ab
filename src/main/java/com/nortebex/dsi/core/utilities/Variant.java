/*
 * Stores one value as given and converts it to long or int on request. Number values convert
 * through longValue; anything else, null included, is parsed from its trimmed text. Text that is
 * not a whole number raises IncorrectTypeException.
 */
package com.nortebex.dsi.core.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;

import java.math.BigInteger;

// A typed setting or property value: type 0 string, 2 char, 3 long, 5 short
public class Variant {

    private final Object m_value;

    public Variant(int type, Object value) throws IncorrectTypeException, NumericOverflowException {
        m_value = value;
    }

    public String getString() {
        return m_value == null ? null : m_value.toString();
    }

    public long getLong() throws IncorrectTypeException, NumericOverflowException {
        if (m_value instanceof Number) {
            // A Number converts without a range check, and a Double 3.9 gives 3.
            return ((Number) m_value).longValue();
        }
        BigInteger number;
        try {
            number = new BigInteger(String.valueOf(m_value).trim());
        } catch (NumberFormatException e) {
            throw new IncorrectTypeException("[" + m_value + "] is not a whole number");
        }
        // bitLength leaves out the sign, so long's range is exactly 63 bits: 9223372036854775807
        // passes, 9223372036854775808 needs 64 bits and overflows, and -9223372036854775808 still
        // fits.
        if (number.bitLength() > 63) {
            throw new NumericOverflowException("[" + m_value + "] is out of range");
        }
        return number.longValue();
    }

    public int getInt() throws IncorrectTypeException, NumericOverflowException {
        long value = getLong();
        // A narrowing cast changes any value outside int range, e.g. 2147483648 becomes
        // -2147483648, and that difference signals overflow.
        if (value != (int) value) {
            throw new NumericOverflowException("[" + m_value + "] is out of range");
        }
        return (int) value;
    }
}
