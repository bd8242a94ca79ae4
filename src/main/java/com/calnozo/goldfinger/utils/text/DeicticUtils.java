/*
 * Turns a UTC timestamp string into a short "time ago" phrase. It parses the string to a Date and
 * measures how far it lies before the current clock in whole years, months, weeks, days, hours and
 * minutes. It returns the largest nonzero unit as a count followed by a localized abbreviation.
 * Unparseable input gives an empty string, and gaps under one minute, or dates in the future
 * (where every quotient is zero or negative), give the default phrase.
 */
package com.calnozo.goldfinger.utils.text;

import android.content.res.Resources;

import com.calnozo.goldfinger.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DeicticUtils {

    private static final long SECOND = 1000;
    private static final long MINUTE = SECOND*60;
    private static final long HOUR = MINUTE*60;
    private static final long DAY = HOUR*24;
    private static final long WEEK = DAY*7;
    /**
     * Months and years have fixed lengths of 30 and 365 days, not calendar lengths; for example a
     * gap of 364 days gives 0 years and 12 months, so it shows as 12 with the month abbreviation.
     */
    private static final long MONTH = DAY*30;
    private static final long YEAR = DAY*365;

    public static String getDeicticTimePhrase(String utcString, Resources resources) {
        // The input carries microseconds, but SimpleDateFormat would read them as a count of
        // milliseconds, so parsing stops at the seconds and the fraction is ignored.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Without this the pattern would be read in the device's default zone, and every result
        // would shift by the local offset.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;

        try {
            date = sdf.parse(utcString);
        } catch(ParseException e) {
            return "";
        }

        if(date != null) {
            long diff = System.currentTimeMillis() - date.getTime();
            long years = diff / YEAR;
            long months = diff / MONTH;
            long weeks = diff / WEEK;
            long days = diff / DAY;
            long hours = diff / HOUR;
            long minutes = diff / MINUTE;

            // The checks run from the largest unit down, so a 45-day gap returns "1" with the
            // month abbreviation rather than 6 weeks.
            if(years > 0) {
                return years + resources.getString(R.string.year_abbreviation);
            } else if (months > 0) {
                return months + resources.getString(R.string.month_abbreviation);
            } else if (weeks > 0) {
                return weeks + resources.getString(R.string.week_abbreviation);
            } else if (days > 0) {
                return days + resources.getString(R.string.day_abbreviation);
            } else if(hours > 0) {
                return hours + resources.getString(R.string.hour_abbreviation);
            } else if(minutes > 0) {
                return minutes + resources.getString(R.string.minute_abbreviation);
            } else {
                return resources.getString(R.string.default_deictic_phrase);
            }
        } else {
            return "";
        }
    }
}
