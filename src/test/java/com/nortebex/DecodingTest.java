/*
 * Checks that column values decode to the Java types callers expect, first end to end through a
 * test server and then by calling single deserializers on hand-built wire bytes. decode supplies a
 * UTC session time zone, while longBytes and serverMicros build the big-endian microsecond counts
 * that the binary time forms carry. The binary cases cross dates before the Gregorian change and
 * before year one, where the server's and Java's calendars count days differently.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.deserializer.impl.IntervalYMDeserializerImpl;
import com.nortebex.deserializer.impl.MultiFormatDeserializerImpl;
import com.nortebex.deserializer.impl.NumericDeserializerImpl;
import com.nortebex.deserializer.impl.StringDeserializerImpl;
import com.nortebex.deserializer.impl.TimeDeserializerImpl;
import com.nortebex.deserializer.impl.TimestampDeserializerImpl;
import com.nortebex.deserializer.impl.TimestampTZDeserializerImpl;
import com.nortebex.deserializer.impl.UUIDDeserializerImpl;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimeTz;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.stubs.VerticaStandIn;
import com.nortebex.util.VerticaStruct;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DecodingTest {

    /**
     * Seconds from 1970-01-01 to 2000-01-01 UTC: 10957 days of 86400 seconds.
     */
    static final long EPOCH_2000_SECS = 946684800L;

    static Object decode(com.nortebex.deserializer.Deserializer deserializer, byte[] bytes) throws Exception {
        DataWrapper data = new DataWrapper();
        HashMap<String, Object> session = new HashMap<String, Object>();
        // Zoned values decode against UTC, so 03:04:05 sent comes back as 03:04:05Z.
        session.put("sessiontimezone", "UTC");
        // Offset 0 and length -1, as Connections.rows passes to getData; the returned more-remains
        // flag is ignored.
        deserializer.deserialize(0, -1, data, bytes, session);
        return data.getObject();
    }

    static byte[] longBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    static long serverMicros(LocalDateTime time) {
        // Server microseconds count from 2000-01-01 UTC; for example 2000-01-01 00:00:01 gives
        // 1000000.
        return (time.toEpochSecond(ZoneOffset.UTC) - EPOCH_2000_SECS) * 1000000L;
    }

    @Test
    void decodesEachTypeTheServerSends() throws Exception {
        VerticaStandIn server = Connections.server();
        // Under protocol 3.14 the row column decodes to a VerticaStruct; the connection below,
        // opened without that setting, gets the same row as JSON text.
        VConnection connection = connect(server.getPort(), "protocol", "3.14");
        List<Object> row = rows(connection, "select cast('abc' as varchar(10)), cast(12.34 as numeric(10,2)), date '2024-01-02',"
                + " time '03:04:05.5', time with time zone '03:04:05+01:00', timestamp '2024-01-02 03:04:05.123456',"
                + " timestamp with time zone '2024-01-02 03:04:05.25+02:00', cast('123e4567-e89b-12d3-a456-426614174000' as uuid),"
                + " X'0102ff', interval '-1-2' year to month, cast(row(1, 'a') as row(x int, y varchar))").get(0);
        assertEquals(Arrays.asList("abc", "12.34", "2024-01-02"), row.subList(0, 3));
        assertEquals("03:04:05.500", new SimpleDateFormat("HH:mm:ss.SSS").format((Time) row.get(3)));
        // 03:04:05 at +01:00 is 02:04:05 UTC, so the millis are 7445 seconds, 7445000.
        assertEquals((2 * 3600 + 4 * 60 + 5) * 1000L, ((TimeTz) row.get(4)).getTime());
        // timestamp without a zone decodes to text that keeps all six fractional digits.
        assertEquals("2024-01-02 03:04:05.123456", row.get(5));
        TimestampTz timestampTz = (TimestampTz) row.get(6);
        // 03:04:05.25 at +02:00 is 01:04:05.250 UTC, and getNanos carries the quarter second as
        // 250000000.
        assertEquals(Instant.parse("2024-01-02T01:04:05.250Z").toEpochMilli(), timestampTz.getTime());
        assertEquals(250000000, timestampTz.getNanos());
        assertEquals(UUID.fromString("123e4567-e89b-12d3-a456-426614174000"), row.get(7));
        assertArrayEquals(new byte[]{1, 2, -1}, (byte[]) row.get(8));
        assertEquals("-1-2", row.get(9).toString());
        assertArrayEquals(new Object[]{BigDecimal.ONE, "a"}, ((VerticaStruct) row.get(10)).getAttributes());

        VConnection withoutComplexTypes = connect(server.getPort());
        assertEquals("{\"C1\":1,\"C2\":\"a\"}", rows(withoutComplexTypes, "select row(1, 'a')").get(0).get(0));
        connection.close();
        withoutComplexTypes.close();
        server.stop();
    }

    @Test
    void decodesBinaryFormsAcrossTheCalendarChangeAndBeforeChrist() throws Exception {
        TimestampDeserializerImpl timestamp = new TimestampDeserializerImpl(12);
        // 1500-03-01 lies before 1582-10-15, where Java's calendar is Julian, yet the text must
        // keep the server's proleptic date.
        assertEquals("1500-03-01 00:00:00", decode(new MultiFormatDeserializerImpl(1, timestamp),
                longBytes(serverMicros(LocalDateTime.of(1500, 3, 1, 0, 0)))));
        // LocalDateTime year -43 is 44 BC in proleptic counting, printed as -0044; the added
        // 500000 micros show as .5.
        assertEquals("-0044-03-15 12:00:00.5", decode(new MultiFormatDeserializerImpl(1, timestamp),
                longBytes(serverMicros(LocalDateTime.of(-43, 3, 15, 12, 0)) + 500000)));

        TimestampTz zoned = (TimestampTz) decode(new MultiFormatDeserializerImpl(1, new TimestampTZDeserializerImpl(13)),
                longBytes(serverMicros(LocalDateTime.of(2024, 1, 2, 3, 4, 5))));
        assertEquals(Instant.parse("2024-01-02T03:04:05Z").toEpochMilli(), zoned.getTime());

        GregorianCalendar bc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        bc.clear();
        bc.set(Calendar.ERA, GregorianCalendar.BC);
        bc.set(44, Calendar.MARCH, 15, 12, 0, 0);
        // In the text form the " BC" suffix sets the era; the result must match a UTC calendar set
        // to noon, 15 March 44 BC.
        assertEquals(bc.getTimeInMillis(), ((TimestampTz) decode(new MultiFormatDeserializerImpl(0, new TimestampTZDeserializerImpl(13)),
                "0044-03-15 12:00:00+00 BC".getBytes("UTF-8"))).getTime());

        // The big-endian two's-complement bytes of -12345 must decode with two decimal places to
        // -123.45.
        assertEquals(new BigDecimal("-123.45"), decode(new MultiFormatDeserializerImpl(1, new NumericDeserializerImpl(((10 << 16) | 2) + 4)),
                BigInteger.valueOf(-12345).toByteArray()));
        UUID uuid = UUID.randomUUID();
        assertEquals(uuid, decode(new MultiFormatDeserializerImpl(1, new UUIDDeserializerImpl()),
                ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array()));
        long micros = (3 * 3600 + 4 * 60 + 5) * 1000000L;
        // Binary time is microseconds since midnight: 11045 seconds, 11045000000 micros, prints as
        // 03:04:05.
        assertEquals("03:04:05", decode(new MultiFormatDeserializerImpl(1, new TimeDeserializerImpl(11)), longBytes(micros)).toString());
        // timetz: microseconds shifted by 24 bits, then 86400 less the zone's offset in seconds (+01:00)
        TimeTz timeTz = (TimeTz) decode(new MultiFormatDeserializerImpl(1, new TimeDeserializerImpl(15)), longBytes((micros << 24) | (86400 - 3600)));
        // 86400 - 3600 in the low bits yields a +01:00 zone, a raw offset of 3600000 ms.
        assertEquals(3600000, timeTz.getCalendar().getTimeZone().getRawOffset());
        // As year to month, -14 months splits into 1 year 2 months with a minus sign; as month
        // only, 14 stays 14.
        assertEquals("-1-2", decode(new IntervalYMDeserializerImpl(107, 1), longBytes(-14)).toString());
        assertEquals("14", decode(new IntervalYMDeserializerImpl(102, 1), longBytes(14)).toString());
        DataWrapper chunk = new DataWrapper();
        // Offset 2, length 2 of "abcdef" gives "cd", and true means more of the value remains.
        assertTrue(new StringDeserializerImpl().deserialize(2, 2, chunk, "abcdef".getBytes("UTF-8"), null));
        assertEquals("cd", chunk.getObject());
    }
}
