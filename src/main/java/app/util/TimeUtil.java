/*
 * Time helpers built on local calendar fields from android.text.format.Time and Calendar: picking
 * a random hour from a range list, formatting relative or absolute timestamps, parsing compact
 * yyyyMMdd[HHmmss] text, and comparing days. Time months are zero-based, so the formatters that
 * show a month add 1.
 */
package app.util;

import android.text.format.Time;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;

import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
    // utility : select a time for time range
    public static int selectTimeRange(String aTimeRangeStr) {
        int time = 0;
        if (aTimeRangeStr == null || aTimeRangeStr.length() == 0)
            return time;

        // Picks one comma item at random, then reads it as "h" or "h1-h2"; an empty item such as
        // the middle of "1,,2" returns 0.
        String[] list = aTimeRangeStr.split(",");
        String range = list[ Constants.getRandomInt(list.length) ];
        if (range == null || range.length() == 0 )
            return time;

        list = range.split("-");
        if (list.length == 1) {
            // A single value is parsed outside the try, so non-numeric text throws here.
            time = Integer.valueOf(list[0]);
        } else {
            int time1 = 0;
            int time2 = 0;
            try {
                time1 = Integer.valueOf(list[0]);
                time2 = Integer.valueOf(list[1]);
            } catch (Throwable t) {
                // values that failed to parse stay 0
            }
            if (time2 == time1)
                time = time1;
            else {
                // A range whose end is below its start wraps by 12, e.g. "10-2" becomes 10 to 14
                // and yields 10 plus Constants.getRandomInt(4).
                if (time2 < time1) time2 += 12;
                time = time1 + Constants.getRandomInt(time2 - time1);
            }
        }
        return time;
    }

    // utility : return time string for time
    public static String getRecentTimeString(long aTimeInMills) {
        Time now = new Time();
        now.setToNow();

        // Elapsed whole seconds pick the label: under 60 the fixed text, 90 s gives "1분전", 7200 s
        // gives "2시간전"; past a day, the same calendar day shows HH:mm, otherwise MM.dd HH:mm.
        long diff = (now.toMillis(true) - aTimeInMills) / 1000; // 초
        if (diff < 60)
            return "방금";
        if (diff < 60*60)
            return (diff/60) + "분전";
        if (diff < 60*60*24)
            return (diff/60/60) + "시간전";

        Time then = new Time();
        then.set(aTimeInMills);
        if (now.year == then.year && now.month == then.month && now.monthDay == then.monthDay)
            return String.format(Locale.getDefault(), "%02d:%02d", then.hour, then.minute);
        return String.format(Locale.getDefault(), "%02d.%02d %02d:%02d", then.month+1, then.monthDay, then.hour, then.minute);
    }

    // utility : return time string for time
    public static String getPetCafeRecentTimeString(long aTimeInMills) {
        Time now = new Time();
        now.setToNow();

        Time then = new Time();
        then.set(aTimeInMills);
        if (now.year == then.year && now.month == then.month && now.monthDay == then.monthDay)
            return String.format("%02d:%02d", then.hour, then.minute);

        // Clears the time of day on both values so the next check counts only calendar days;
        // exactly 24 hours apart selects the yesterday resource, otherwise MM.dd.
        then.set(0,0,0, then.monthDay, then.month, then.year);
        now.set(0,0,0, now.monthDay, now.month, now.year);
        if (now.toMillis(true) - then.toMillis(true) == 24*60*60*1000)
            return Constants.getResString(R.string.etc_ui_time_yesterday);

        return String.format("%02d.%02d", then.month+1, then.monthDay);
    }

    public static String getHallOfFameTimeString(long aTimeInMills) {
        Time time = new Time();
        time.set(aTimeInMills);
        // Unpadded year.month.day with the month made one-based.
        return String.format("%1$d.%2$d.%3$d", time.year, time.month+1, time.monthDay);
    }

    public static String getTimeString(long aTimeInMills) {
        Time time = new Time();
        time.set(aTimeInMills);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", time.hour, time.minute, time.second);
    }

    public static String getDateTimeString(long aTimeInMills) {
        Time time = new Time();
        time.set(aTimeInMills);
        return String.format(Locale.getDefault(), "%04d/%02d/%02d %02d:%02d:%02d", time.year, time.month+1, time.monthDay, time.hour, time.minute, time.second);
    }

    public static long parseLocalTime(String aText) {
        if (aText == null)
            return 0;
        int len = aText.length();
        if (len < 8)
            return 0;
        // Reads fixed positions: yyyyMMdd, plus HHmmss when there are at least 14 chars; shorter
        // than 8 returns 0, and non-digits throw NumberFormatException.
        int year = Integer.valueOf( aText.substring(0, 4) );
        int month = Integer.valueOf( aText.substring(4, 6) );
        int day = Integer.valueOf( aText.substring(6, 8) );

        Calendar cal = Calendar.getInstance();
        if (len < 14) {
            // Calendar.set(year, month, day) keeps the hour, minute, second and millisecond of the
            // current moment, and the full form keeps the current milliseconds too.
            cal.set(year, month-1, day);
        } else {
            int hour = Integer.valueOf( aText.substring(8, 10) );
            int min = Integer.valueOf( aText.substring(10, 12) );
            int sec = Integer.valueOf( aText.substring(12, 14) );
            cal.set(year, month-1, day, hour, min, sec);
        }
        return cal.getTimeInMillis();
    }

    public static boolean isSameDay(long time1, long time2) {
        Time t1 = new Time();
        t1.set(time1);
        Time t2 = new Time();
        t2.set(time2);
        return (t1.monthDay == t2.monthDay && t1.month == t2.month && t1.year == t2.year);
    }

    // 하루가 차이나는 것은 1, 이틀이 차이나는 것은 2
    public static int getDiffDay(long time1, long time2) {
        Time t1 = new Time();
        t1.set(time1);
        t1.set(0,0,0, t1.monthDay, t1.month, t1.year);
        Time t2 = new Time();
        t2.set(time2);
        t2.set(0,0,0, t2.monthDay, t2.month, t2.year);

        // Difference of the two midnights, truncated toward zero; positive when time1 falls on a
        // later day.
        return (int) ((t1.toMillis(true)-t2.toMillis(true))/1000/60/60/24);
    }


}
