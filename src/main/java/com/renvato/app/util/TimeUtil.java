/*
 * Formats dates for display relative to today in the device's default time zone. Today and
 * yesterday show a short time, other dates in the current year add month and day, and older dates
 * add the year too. Month names come from the months resource array, indexed by Calendar's
 * zero-based month. The rest extract calendar fields from millisecond timestamps.
 */
package com.renvato.app.util;

import android.content.Context;

import com.renvato.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    // Date formats
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy %s dd hh:mma");
    
    /**
     * Locale-dependent short time format, fixed when the class loads.
     */
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
    
    public static String dateToString(Context context, Date time) {
        Calendar todayCal = Calendar.getInstance();
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(time);
        String dateStr;

        if (isSameDay(todayCal, timeCal)) {
            dateStr = context.getString(R.string.today_format, TIME_FORMAT.format(time));
        } else {
            // Steps the calendar back one day to test for yesterday; Calendar.add rolls the year,
            // so the first day of a year still matches the previous year's last day.
            todayCal.add(Calendar.DAY_OF_YEAR, -1);
            if (isSameDay(todayCal, timeCal)) {
                dateStr = context.getString(R.string.yesterday_format, TIME_FORMAT.format(time));
            } else {
                // Restores today before the year check. Otherwise, on the first day of a year,
                // dates from the current year would be compared against the previous year.
                todayCal.add(Calendar.DAY_OF_YEAR, 1);
                if (isSameYear(todayCal, timeCal)) {
                    int month = timeCal.get(Calendar.MONTH);
                    int day = timeCal.get(Calendar.DAY_OF_MONTH);
                    // MONTH is zero-based and indexes the array directly, so the months array
                    // needs twelve entries in calendar order.
                    String monthStr = context.getResources().getStringArray(R.array.months)[month];
                    dateStr = context.getString(R.string.date_format_no_year, monthStr, day, TIME_FORMAT.format(time));
                } else {
                    int month = timeCal.get(Calendar.MONTH);
                    int day = timeCal.get(Calendar.DAY_OF_MONTH);
                    int year = timeCal.get(Calendar.YEAR);
                    String monthStr = context.getResources().getStringArray(R.array.months)[month];
                    dateStr = context.getString(R.string.date_format, year, monthStr, day, TIME_FORMAT.format(time));
                }
            }
        }

        return dateStr;
    }
    
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Comparing YEAR as well as DAY_OF_YEAR keeps the same day number in different years
        // apart.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Returns a string presentation for a given date - includes whether it was today, yesterday or older
     * 
     * @param context
     *            - the context
     * @param time
     *            - the date in miliseconds
     * @return a string representation of the date
     */
    public static String formatDate(Context context, long time) {
        // Wraps the milliseconds in a Date and defers to dateToString.
        return dateToString(context, new Date(time));
    }

    /**
     * Returns a string presentation for a given date - includes whether it was today, yesterday or older
     * 
     * @param context
     *            - the context
     * @param time
     *            - the date
     * @return a string representation of the date
     */
    public static String formatDate(Context context, Date time) {
        return dateToString(context, time);
    }

    public static boolean isToday(long date) {
        DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Equal medium-format date strings for now and the given time mean the same calendar day
        // in the default locale and zone.
        return sdf.format(Calendar.getInstance().getTime()).equals(sdf.format(new Date(date)));
    }

    public static String getMonthAndYear(Context context, long timestamp) {

        Date dateDate = new Date(timestamp);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(dateDate);

        int month = dateCalendar.get(Calendar.MONTH);
        int year = dateCalendar.get(Calendar.YEAR);

        // Produces "<month name> <year>", with the month name taken from the months array.
        return new StringBuilder().append(context.getResources().getStringArray(R.array.months)[month]).append(" ").append(year).toString();
    }

    public static int getDateOfMonth(long timestamp) {

        Date dateDate = new Date(timestamp);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(dateDate);

        return dateCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getMonth(long timestamp) {
    
        Date dateDate = new Date(timestamp);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(dateDate);
        
        // Returns 1 to 12, while getCurrentMonth returns Calendar's raw 0 to 11; January gives 1
        // here and 0 there.
        return dateCalendar.get(Calendar.MONTH) + 1;
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

}
