package com.nortebex.deserializer.impl;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

// Date helpers shared by the time and timestamp deserializers
public class DateDeserializerImpl {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    // The server counts proleptic-Gregorian seconds; Java's calendar is Julian before 1582-10-15.
    // Returns the seconds that Java's calendar shows as the same date and time (UTC).
    public static long toJavaSecs(long unixSecs) {
        long days = Math.floorDiv(unixSecs, 86400L);
        long secsOfDay = Math.floorMod(unixSecs, 86400L);
        LocalDate date = LocalDate.ofEpochDay(days);

        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        int year = date.getYear();
        calendar.set(Calendar.ERA, year > 0 ? GregorianCalendar.AD : GregorianCalendar.BC);
        calendar.set(Calendar.YEAR, year > 0 ? year : 1 - year);
        calendar.set(Calendar.MONTH, date.getMonthValue() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date.getDayOfMonth());
        return Math.floorDiv(calendar.getTimeInMillis(), 1000L) + secsOfDay;
    }

    // Sets the fields from YEAR up to lastField from text "YYYY-MM-DD HH:MM:SS", and the era from a " BC" suffix
    public static void setCalendar(int lastField, Calendar calendar, byte[] text) {
        calendar.clear();
        int pos = 0;
        for (int field : FIELDS) {
            int value = 0;
            while (pos < text.length && Character.isDigit(text[pos])) {
                value = value * 10 + (text[pos++] - '0');
            }
            pos++;
            calendar.set(field, field == Calendar.MONTH ? value - 1 : value);
            if (field == lastField) {
                break;
            }
        }
        boolean bc = text.length > 3 && new String(text, text.length - 3, 3).equals(" BC");
        calendar.set(Calendar.ERA, bc ? GregorianCalendar.BC : GregorianCalendar.AD);
    }

    public static int BytesIndexOf(byte[] bytes, char c) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
