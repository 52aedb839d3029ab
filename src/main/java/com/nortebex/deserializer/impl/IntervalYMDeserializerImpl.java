/*
 * Turns a year-month interval column value into a VerticaYearMonthInterval and stores it in the
 * DataWrapper. The instance keeps the SQL type code and format code from construction. deserialize
 * passes them, with the raw bytes, to the static parseIntervalYM. That method reads either an
 * 8-byte month count (format 1) or a text form made of one or two digit groups.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.deserializer.Deserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.jdbc.VerticaYearMonthInterval;
import com.nortebex.util.ClientErrorException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class IntervalYMDeserializerImpl implements Deserializer {
	private static final int ASCII_OFFSET = '0'; // Value of ASCII code for '0'
	private int m_sqlType;
	private int m_formatcode;

	public IntervalYMDeserializerImpl(int typeCode, int formatCode) {
		m_formatcode = formatCode;
		m_sqlType = typeCode;
	}

	@Override
	public boolean deserialize(long dataOffset, long length, DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException, ClientErrorException {

		// The whole byte array is parsed and dataOffset and length are not used; returning false
		// reports that no further chunk follows.
		data.setInterval(parseIntervalYM(m_sqlType, bytes, m_formatcode));
		return false;
	}

    public static VerticaYearMonthInterval parseIntervalYM(int sqlType, byte[] buffer, int formatCode) throws ClientErrorException {
    	boolean neg = false;

    	if (formatCode ==1 ) { // binary format
    		// Binary input is a big-endian long counting months, and its sign is split off so the
    		// parts below are non-negative. Example: -14 months as type 107 gives 1 year, 2
    		// months, negative, while type 101 keeps only the whole year.
    		long months = ByteBuffer.wrap(buffer).getLong();
    		if (months < 0) {
    			neg = true;
    			months = -months;
    		}
    		switch (sqlType) {
			case 101: // INTERVALYM_YEARS_TYPE
				return new VerticaYearMonthInterval(sqlType, (int) (months/12), 0, neg);
			case 102: // INTERVALYM_MONTHS_TYPE
				return new VerticaYearMonthInterval(sqlType, 0, (int)months, neg);
			case 107: // INTERVALYM_YEARS_TO_MONTHS_TYPE
				return new VerticaYearMonthInterval(sqlType, (int)(months/12), (int)(months%12), neg);
			default:
				throw new ClientErrorException("Unexpected SQL type [" + sqlType + "]");
			}
    	}

		int part1 = 0;
		int part2 = 0;
		int pos = 0;
        // The text form is an optional leading '-', then a first digit group, and for type 107 a
        // '-' and a second group. Example: "-3-7" gives 3 years, 7 months, negative.
        if (buffer[pos] == '-') {
            pos++;
            neg = true;
        }
        while (pos < buffer.length && buffer[pos] != '-') {
            if (Character.isDigit(buffer[pos])) {
                part1 = part1 * 10;
                part1 = part1 + (buffer[pos++] - ASCII_OFFSET);
            } else {
                throw new ClientErrorException(buffer[pos] + " should be a digit, but is not");
            }
        }

        // With only one group, type 101 treats it as years and every other type treats it as
        // months, so "15" as type 102 or 107 is 15 months.
        if (pos == buffer.length) {
        	return (sqlType == 101) ? new VerticaYearMonthInterval(sqlType, part1, 0, neg) : new VerticaYearMonthInterval(sqlType, 0, part1, neg);
        }

        if (sqlType != 107) {
        	throw new ClientErrorException("Unexpected SQL type [" + sqlType + "]");
        }

        if (buffer[pos] != '-') {
            throw new ClientErrorException("Illegal character [" + buffer[pos] + "]");
        }
        pos++;
        while (pos < buffer.length)
        {
            if (Character.isDigit(buffer[pos])) {
            	part2 *= 10;
            	part2 += (buffer[pos++] - ASCII_OFFSET);
            } else {
                throw new ClientErrorException(buffer[pos] + " should be a digit, but is not");
            }
        }

        return new VerticaYearMonthInterval(sqlType, part1, part2, neg);
    }
}
