package com.nortebex.dsi.dataengine.utilities;

import java.sql.Timestamp;
import java.util.Calendar;

// A timestamp with the calendar of its time zone
public class TimestampTz extends Timestamp {

    private final Calendar m_calendar;

    public TimestampTz(Timestamp timestamp, Calendar calendar) {
        super(timestamp.getTime());
        setNanos(timestamp.getNanos());
        m_calendar = calendar;
    }

    public Calendar getCalendar() {
        return m_calendar;
    }
}
