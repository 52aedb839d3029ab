/*
 * Decodes timestamp-with-zone values. Binary input is handed to the shared timestamp decoder with
 * this instance's oid. Text input that is not an infinity marker becomes a Calendar whose fixed
 * offset comes from the trailing ±zone. That Calendar is filled from the text by
 * DateDeserializerImpl.setCalendar and combined with nanoseconds read from the fraction.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.core.VConnection;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.util.ClientErrorException;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;

/**
 * Converts a buffer to a TimestampTz value.
 */
public class TimestampTZDeserializerImpl implements MultiFormatDeserializer {

	/**
	 * Passed to deserializeTimestampBinary, which accepts only 12 or 13.
	 */
	public int m_oid;

	public TimestampTZDeserializerImpl(int oid) {
		m_oid = oid;
	}

	@Override
	public boolean deserializeBinary(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException, ClientErrorException {

		TimestampDeserializerImpl.deserializeTimestampBinary(m_oid, data,
				bytes,session);
		return false;
	}

	@Override
	public boolean deserializeText(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException, ClientErrorException {
		
		boolean isInfinity = TimestampDeserializerImpl.deserializeInfinityTimestamp(data, bytes);
		if(isInfinity)
			return false;
		Calendar cal = getTimeZoneCalendar(bytes);
		DateDeserializerImpl.setCalendar(Calendar.SECOND, cal, bytes);

		Timestamp timestamp = new Timestamp(cal.getTimeInMillis());
		timestamp.setNanos(getNano(bytes));
		data.setTimestamp(new TimestampTz(timestamp, cal));
		return false;
	}

	public static int getNano(byte[] bytes) {

		int micros_sec = 0;
		// Each fraction digit is weighted by a falling power of ten starting at 100000 µs.
		// Example: ".25" gives 250,000 µs, returned as 250,000,000 ns. Digits past the sixth add
		// nothing.
		int precision = 100000;
		if (bytes.length == 0)
			return 0;

		int pos_mi_sec = DateDeserializerImpl.BytesIndexOf(bytes, '.');

		if (pos_mi_sec == -1)
			return 0;

		for (int i = pos_mi_sec + 1; i < bytes.length; i++) {

			if (bytes[i] == '+' || bytes[i] == '-')
				break;

			micros_sec += (bytes[i] - '0') * precision;
			precision /= 10;
		}

		return micros_sec * 1000;
	}

	public static Calendar getTimeZoneCalendar(byte[] bytes)
			throws UnsupportedEncodingException {

		int pos_gmt = bytes.length - 1;

		// Scanning from the end finds the last sign, so hyphens in the date part are passed over
		// and only the zone offset, such as "+05:30", is matched.
		while (pos_gmt >= 0) {
			if (bytes[pos_gmt] == '+' || bytes[pos_gmt] == '-')
				break;
			pos_gmt--;
		}

		String zone_id = new String(bytes, pos_gmt, bytes.length - pos_gmt,
				VConnection.VERTICA_CHARSET);

		return Calendar.getInstance(new SimpleTimeZone(TimeDeserializerImpl
				.getTimeZoneOffSet(bytes, pos_gmt), zone_id));
	}
}
