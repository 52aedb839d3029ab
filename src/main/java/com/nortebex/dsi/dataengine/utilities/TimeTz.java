package com.nortebex.dsi.dataengine.utilities;

import java.sql.Time;
import java.util.Calendar;

// A time of day with the calendar of its time zone
public class TimeTz extends Time {

    private final Calendar m_calendar;

    public TimeTz(Time time, Calendar calendar) {
        super(time.getTime());
        m_calendar = calendar;
    }

    public Calendar getCalendar() {
        return m_calendar;
    }
}
