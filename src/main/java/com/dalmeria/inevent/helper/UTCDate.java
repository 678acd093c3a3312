package com.dalmeria.inevent.helper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The server keeps an event's times as its wall-clock times written as UTC (the schedule shows
 * them in UTC). This turns a local time into that form, so it can be compared with them.
 */
public class UTCDate {

    /**
     * A UTC calendar with the same year, month, day, hour, minute, second and millisecond as cal
     * shows in its own time zone. E.g. 14:30 in UTC-3 gives 14:30 UTC. cal is not changed.
     */
    public static Calendar convert(Calendar cal) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        utc.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
        return utc;
    }
}
