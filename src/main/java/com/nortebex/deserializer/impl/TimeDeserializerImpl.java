/*
 * Decodes time (oid 11) and time-with-zone (oid 15) values. Binary input is an 8-byte long. Text
 * input is scanned as h:m:s[.fraction][±zone], and the zone is parsed by getTimeZoneOffSet, which
 * the timestamp-with-zone decoder also calls. Both paths store a java.sql.Time, wrapped with a
 * fixed-offset Calendar when a zone is present.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.core.VConnection;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimeTz;
import com.nortebex.util.ClientErrorException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeDeserializerImpl implements MultiFormatDeserializer {
	
	/**
	 * Binary decoding accepts 11 or 15. Text decoding accepts 15 only when a zone is present and
	 * 11 only when none is; anything else raises ClientErrorException.
	 */
	private int m_oid;
	private static final long SECONDS_PER_DAY = 24L * 60L * 60L; // Number of seconds in a day
	private static final long MILLIS_PER_MIN = 60L * 1000L; // Number of milliseconds in a minute
	private static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MIN; // Number of milliseconds in an hour
	private static final int ASCII_OFFSET = '0'; // Value of ASCII code for '0'
	
	
	public TimeDeserializerImpl(int oid) {
		m_oid = oid;
	}

	@Override
	public boolean deserializeBinary(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session) throws UnsupportedEncodingException,
			ClientErrorException {
		long micro = ByteBuffer.wrap(bytes).getLong();
		if (m_oid == 11) {
			// Subtract the local zone offset at the epoch.
			long millisec = Math.round(micro / 1000.0)
					- Calendar.getInstance().getTimeZone().getOffset(0);
			data.setTime(new Time(millisec));
		} else if (m_oid == 15) {
			// microsec and timezone
			int dstOffset = (int) (SECONDS_PER_DAY - (micro & 0x00FFFFFF)) * 1000;
			long millisec = Math.round((micro >> 24) / 1000.0);
			TimeZone timezone = new SimpleTimeZone(dstOffset, "");
		
			data.setTime(new TimeTz(new Time(millisec), Calendar
						.getInstance(timezone)));
		} 
		else {
			throw new ClientErrorException("Invalid time/timetz type "
					+ m_oid);
		}

		return false;
	}

	@Override
	public boolean deserializeText(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException, ClientErrorException {

			int hr = 0, min = 0, sec = 0;
			int msec = 0;
			int count = 0;
			int start = 0, end = 0, plusMinus = 0;
			boolean isTimeZoneSet = false;
			// Example: "12:34:56.789+05:30". The separators move count through hour, minute,
			// second and fraction, and msec marks index 9. The loop stops at '+', leaving start
			// and plusMinus at 12.
			while (start < bytes.length) {
				if (bytes[start] == ':' || bytes[start] == ' ') {
					count++;
				} else if (bytes[start] == '.') {
					count++;
					msec = start + 1;
				} else if (bytes[start] == '+' || bytes[start] == '-') {
					isTimeZoneSet = true;
					plusMinus = start;
					break;
				} else
					switch (count) {
					case 0:
						hr = hr * 10 + (bytes[start] - ASCII_OFFSET);
						break;
					case 1:
						min = min * 10 + (bytes[start] - ASCII_OFFSET);
						break;
					case 2:
						sec = sec * 10 + (bytes[start] - ASCII_OFFSET);
						break;
					case 3:
						end = end * 10 + (bytes[start] - ASCII_OFFSET);
						break;
					default:
						throw new ArrayIndexOutOfBoundsException(count);
					}

				start++;
			}

			if (plusMinus == 0)
				plusMinus = bytes.length;

			long millis = hr * MILLIS_PER_HOUR + min * MILLIS_PER_MIN + sec
					* 1000;
			// Scale the fractional part to nanoseconds (9 digits)
			long sub = 9 - (plusMinus - msec);

			for (int i = 0; i < sub; ++i)
				end = end * 10;

			millis = millis + (end + 500000) / 1000000;
			TimeZone timezone = null;
			if (isTimeZoneSet) {
				if (m_oid != 15) {
					throw new ClientErrorException("Invalid timetz type "
							+ m_oid);
				}

				// start still points at the sign, so both the offset and the zone id ("+05:30"
				// above) are read from there. The offset is subtracted to reach UTC millis.
				int tzOffset = getTimeZoneOffSet(bytes, start);
				millis -= tzOffset;

				String timeZoneId = new String(bytes, start,
						bytes.length - start, VConnection.VERTICA_CHARSET);
				Calendar cal = Calendar.getInstance(new SimpleTimeZone(
						tzOffset, timeZoneId));

				data.setTime(new TimeTz(new Time(millis), cal));
			} else {

				millis -= (Calendar.getInstance().getTimeZone().getOffset(0));
				if (m_oid == 11) {
					data.setTime(new Time(millis));
				} else {
					throw new ClientErrorException("Invalid time type "
							+ m_oid);
				}
			}

		return false;
	}
	
	public static int getTimeZoneOffSet(byte[] bytes, int start) {
		// The offset is a sign followed by hours, minutes and seconds split by ':', ending at a
		// space or the end of the array. Example: "-03:30" gives -(3·3,600,000 + 30·60,000) =
		// -12,600,000 ms.
		int sign = (bytes[start] == '-') ? -1 : 1;
		start++;
		int count = 0;
		int end = 0;
		int[] tzSet = new int[3];
		while (start < bytes.length) {
			if (bytes[start] == ':') {
				count++;
			} else if (bytes[start] == ' ') { // a time zone name may follow the offset after a space
				break;
			} else {
				tzSet[count] = tzSet[count] * 10 + bytes[start] - ASCII_OFFSET;
			}
			start++;
		}

		end = sign
				* (tzSet[0] * 60 * 60 * 1000 + tzSet[1] * 60 * 1000 + tzSet[2] * 1000);
		return end;
	}

}
