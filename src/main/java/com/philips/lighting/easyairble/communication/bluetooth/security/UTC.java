/*
 * Time helpers read the system clock in the default time zone. UTC_time_compensated returns epoch
 * seconds shifted to local wall-clock time. get_hour and get_min return the current hour, 0-23,
 * and the current minute, 0-59, as ints.
 */
package com.philips.lighting.easyairble.communication.bluetooth.security;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UTC {

    public static int lastupload_min;
    public static int lastupload_hour;

    public static long UTC_time_compensated() {
        // Fetch the default time zone
        TimeZone tz = new GregorianCalendar().getTimeZone();

        // Get the offset from Greenwich Mean Time now (+ Daylight Saving Time while it is in effect)
        long now = System.currentTimeMillis();
        // getOffset includes daylight saving in effect at this instant; an offset of +3600000 ms
        // adds 3600 to the returned seconds.
        int offsetFromUtc = tz.getOffset(now);
        return ((now + offsetFromUtc) / 1000);
    }

    public static int get_hour() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat hour = new SimpleDateFormat("HH");
        int hour_int = Integer.parseInt(hour.format(now.getTime()));
        return hour_int;
    }

    public static int get_min() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat minute = new SimpleDateFormat("mm");
        int min_int = Integer.parseInt(minute.format(now.getTime()));
        return min_int;
    }
}
