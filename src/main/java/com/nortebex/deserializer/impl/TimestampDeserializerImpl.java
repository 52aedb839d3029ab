/*
 * Decodes timestamp (oid 12) and timestamp-with-zone (oid 13) values. Binary input goes through
 * the static deserializeTimestampBinary, which the timestamp-with-zone decoder also calls. There,
 * oid 12 is rendered as a varchar in UTC and oid 13 becomes a TimestampTz using the session's time
 * zone. Text input is kept as a string, except infinity markers, which both binary and text paths
 * map to fixed extreme Timestamp values.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.core.VConnection;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.util.ClientErrorException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts a byte[] buffer to a timestamp value.
 */
public class TimestampDeserializerImpl implements MultiFormatDeserializer {

	private int m_oid;
	private static final long POSITIVE_INFINITY_MILLISECONDS = 9223372036825200000L;
	private static final long NEGATIVE_INFINITY_MILLISECONDS = -9223372036832400000L;
	// Strings for converting longs to strings quickly
    private static final char [][]    NUMBERS = new char [64][];
	 static {
	        // Precompute zero-padded strings for the numbers 0 to 63.
	        for (int i = 0 ; i < NUMBERS.length ; i++)
	            NUMBERS[i] = ((i < 10)? "0" : "").concat(Integer.toString(i)).toCharArray();
	  }
	public TimestampDeserializerImpl(int oid) {
		m_oid = oid;
	}

	@Override
	public boolean deserializeBinary(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session) throws UnsupportedEncodingException,
			ClientErrorException {

		deserializeTimestampBinary(m_oid, data, bytes,session);

		return false;
	}

	@Override
	public boolean deserializeText(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException, ClientErrorException {
		 if(deserializeInfinityTimestamp(data, bytes))
             return false;

        String temp = new String(bytes,0,bytes.length, VConnection.VERTICA_CHARSET);
        // A trailing " BC" is replaced with a leading '-', the same era sign that the binary path
        // writes for oid 12.
        if(temp.endsWith(" BC"))
            temp = '-' + temp.substring(0, temp.length() - 3);

        data.setVarChar(temp);

		return false;
	}

	public static void deserializeTimestampBinary(int oid, DataWrapper data, byte [] bytes,HashMap<String, Object>session) throws ClientErrorException {
        // Only oids 12 and 13 pass; the timestamp-with-zone decoder passes its own oid here, so it
        // must also be one of these.
        if ((12 != oid) && (13 != oid )) {
            throw new ClientErrorException("Invalid timestamp/timestamptz OID: "+ oid);
        }

        long micro = ByteBuffer.wrap(bytes).getLong();

        // Long.MAX_VALUE and its negation are the binary infinity markers and map to the same
        // extreme values as the text markers.
        if(micro == Long.MAX_VALUE) {
        	Timestamp timestamp = new Timestamp(POSITIVE_INFINITY_MILLISECONDS);
    		timestamp.setNanos(0);
    		data.setTimestamp(new TimestampTz(timestamp, Calendar.getInstance()));
    		return;
    	}
    	else if(micro == -Long.MAX_VALUE) {
    		Timestamp timestamp = new Timestamp(NEGATIVE_INFINITY_MILLISECONDS);
    		timestamp.setNanos(0);
    		data.setTimestamp(new TimestampTz(timestamp, Calendar.getInstance()));
    		return;
    	}

            // A fixed offset of 946,684,800 seconds, in microseconds, is added first. The
            // remainder is then forced non-negative so the seconds round down. Example: -1,500,000
            // µs gives micros 500,000 and -2 seconds.
            micro = micro + 946684800000000L;
            long micros = (micro % 1000000L + 1000000L) % 1000000L;
            micro = (micro - micros) / 1000000L;

            long millis = DateDeserializerImpl.toJavaSecs(micro) * 1000L;

            if (12 == oid)
            {
                // Build the date string directly from the calendar fields
                Calendar calendar = new GregorianCalendar();
                // UTC is set so the fields read back match the decoded seconds without any
                // local-zone shift.
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(millis);
                int era = calendar.get(Calendar.ERA);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1; // January is 0 in Calendar
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                // A BC era adds a leading '-', and years before 1000 are padded to four digits, so
                // year 44 becomes "0044".
                StringBuilder timestampString = (era == GregorianCalendar.BC)? new StringBuilder("-") : new StringBuilder();
                if(year < 10)
                    timestampString.append("000");
                else if(year < 100)
                    timestampString.append("00");
                else if(year < 1000)
                    timestampString.append("0");
                timestampString.append(year);
                timestampString.append('-');
                // NUMBERS holds zero-padded pairs for 0 to 63, which covers every month, day,
                // hour, minute and second value.
                timestampString.append(NUMBERS[month]);
                timestampString.append('-');
                timestampString.append(NUMBERS[day]);
                timestampString.append(' ');
                timestampString.append(NUMBERS[hour]);
                timestampString.append(':');
                timestampString.append(NUMBERS[minute]);
                timestampString.append(':');
                timestampString.append(NUMBERS[second]);
                // The fraction is padded to six digits and its trailing zeros are trimmed, so
                // 120000 µs appends ".12". Because micros > 0, a nonzero digit always stops the
                // trim before the '.'.
                if (micros > 0) {
                	timestampString.append('.');
                	if (micros < 10) {
                		timestampString.append("00000");
                	} else if (micros < 100) {
                		timestampString.append("0000");
                	} else if (micros < 1000) {
                		timestampString.append("000");
                	} else if (micros < 10000) {
                		timestampString.append("00");
                	} else if (micros < 100000) {
                		timestampString.append("0");
                	}
                	timestampString.append(micros);

                	for (int pos = timestampString.length() - 1; timestampString.charAt(pos) == '0'; pos--)
                		timestampString.deleteCharAt(pos);
                }

                data.setVarChar(timestampString.toString());
            }
            else
            {
                Timestamp timestamp = new Timestamp(millis);
                // The nanos replace the sub-second part, which millis lacks because it was built
                // from whole seconds.
                timestamp.setNanos((int)micros * 1000);
                
                // The session map must hold "sessiontimezone"; TimeZone.getTimeZone falls back to
                // GMT for an id it does not know.
                String sessionTimezone = session.get("sessiontimezone").toString();
				Calendar sessionCalendar = Calendar.getInstance(TimeZone.getTimeZone(sessionTimezone),
						Locale.US);

                data.setTimestamp(new TimestampTz(timestamp, sessionCalendar));
            }
	}

	public static boolean deserializeInfinityTimestamp(DataWrapper data, byte[] bytes)
	{
		if(!isInfinityTimestamp(bytes))
			return false;
		data.setTimestamp(getInfinityTimestamp(bytes));
		return true;
	}
	/**
	 * Only the first one or two bytes are checked, so the array must not be empty, and any text
	 * starting with 'i' or "-i" counts as infinity.
	 */
	public static boolean isInfinityTimestamp(byte[] bytes)
	{
		//if str is "infinity", firstChar is 'i'; if str is "-infinity", secondChar is 'i'
		return (bytes[0] == 'i') || (bytes[0] == '-' && bytes[1] == 'i');
	}
	public static TimestampTz getInfinityTimestamp(byte[] bytes)
	{
		Timestamp timestamp = new Timestamp(bytes[0] == '-' ? NEGATIVE_INFINITY_MILLISECONDS : POSITIVE_INFINITY_MILLISECONDS);
		timestamp.setNanos(0);
		return new TimestampTz(timestamp, Calendar.getInstance());
	}
}
