/*
 * Checks DeicticUtils.getDeicticTimePhrase, which turns a server timestamp into a short "how long
 * ago" phrase. That phrase is a count with a unit abbreviation from the app's string resources,
 * the default phrase for under a minute or a future time, or an empty string for text that isn't a
 * timestamp. Timestamps are built relative to the current clock, so the expected counts stay fixed
 * whenever the test runs.
 */
package com.calnozo.goldfinger.utils.text;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.calnozo.goldfinger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeicticUtilsTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    /**
     * These are the Robolectric application's resources, so the expected abbreviations come from
     * the same strings the code under test reads.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** A UTC timestamp the given number of milliseconds ago, in the server's format. */
    private static String ago(long millis) {
        // SimpleDateFormat has no pattern letter for microseconds, so the six-digit fraction is
        // written as a fixed literal.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000000'");
        // Formatted in UTC, as the helper's comment states the server's timestamps are.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void showsOnlyTheLargestWholeUnit() {
        // 40 days is one 30-day month, not five weeks; 360 days is 12 months, not a year.
        assertEquals("1" + res.getString(R.string.month_abbreviation),
                DeicticUtils.getDeicticTimePhrase(ago(40 * DAY), res));
        assertEquals("12" + res.getString(R.string.month_abbreviation),
                DeicticUtils.getDeicticTimePhrase(ago(360 * DAY), res));
        // 800 days shows as 2 years, so only whole years count, rounded down.
        assertEquals("2" + res.getString(R.string.year_abbreviation),
                DeicticUtils.getDeicticTimePhrase(ago(800 * DAY), res));
        // Three hours and one minute gives 3 hours, and the extra minute keeps the count clear of
        // the boundary while the clock moves between building and reading the timestamp.
        assertEquals("3" + res.getString(R.string.hour_abbreviation),
                DeicticUtils.getDeicticTimePhrase(ago(3 * 60 * MINUTE + MINUTE), res));
    }

    @Test
    public void underAMinuteOrInTheFutureGivesTheDefaultPhraseAndGarbageGivesNothing() {
        String defaultPhrase = res.getString(R.string.default_deictic_phrase);
        // 30 seconds is below the smallest unit, a minute.
        assertEquals(defaultPhrase, DeicticUtils.getDeicticTimePhrase(ago(30 * 1000L), res));
        // A negative offset puts the timestamp two days ahead of now.
        assertEquals(defaultPhrase, DeicticUtils.getDeicticTimePhrase(ago(-2 * DAY), res));
        // Text that doesn't parse gives the empty string, not the default phrase.
        assertEquals("", DeicticUtils.getDeicticTimePhrase("yesterday", res));
    }

    @Test
    public void microsecondsDoNotMoveTheTime() {
        // 90 seconds ago; read as milliseconds, .999999 would put it about 15 minutes ahead.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.999999'");
        // UTC as in ago(), and 90 seconds must count as one whole minute.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("1" + res.getString(R.string.minute_abbreviation), DeicticUtils.getDeicticTimePhrase(
                format.format(new Date(System.currentTimeMillis() - 90 * 1000L)), res));
    }
}
