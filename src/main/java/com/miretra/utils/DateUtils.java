/*
 * Static helpers that compute the difference between two Dates in months, days, minutes or
 * milliseconds, and turn calendar fields into a Unix timestamp in seconds.
 */
package com.miretra.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Counts month boundaries from endDate to startDate, ignoring the day: endDate in March (MONTH
     * 2) and startDate in May a year later (MONTH 4) gives 12 + 4 - 2 = 14, negative when
     * startDate is earlier.
     */
    public static Integer getMonthsDifference(Date endDate, Date startDate){
        Calendar start = new GregorianCalendar();
        start.setTime(endDate);
        Calendar end = new GregorianCalendar();
        end.setTime(startDate);
        return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
    }

    public static Long getDaysDifference(Date endDate, Date startDate){
        long millisecondsDifference = getMillisecondsDifference(endDate,startDate);
        // TimeUnit.convert truncates toward zero, so 36 hours gives 1 day and -36 hours gives -1.
        return TimeUnit.DAYS.convert(millisecondsDifference, TimeUnit.MILLISECONDS);
    }

    public static Long getMinutesDifference(Date endDate, Date startDate){
        long millisecondsDifference = getMillisecondsDifference(endDate,startDate);
        return TimeUnit.MINUTES.convert(millisecondsDifference, TimeUnit.MILLISECONDS);
    }

    public static Long getMillisecondsDifference(Date endDate, Date startDate){
        Calendar start = new GregorianCalendar();
        start.setTime(endDate);
        Calendar end = new GregorianCalendar();
        end.setTime(startDate);
        // Positive when startDate is later than endDate.
        return startDate.getTime() - endDate.getTime();
    }

    /**
     * Month is the zero-based Calendar.MONTH value, read in the default time zone; seconds and
     * milliseconds are zeroed, so the result is a whole minute in seconds.
     */
    public static Long componentTimeToTimestamp(int year, int month, int day,
                                                int hour, int minute) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis() / 1000;
    }
}
