package net.solveza.termin3.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date arithmetic on local wall-clock time (default time zone, Gregorian calendar). Arguments are
 * never changed: every method returns a new Date. Trimmed dates are exactly 00:00:00.000, because
 * they end up as view keys (CouchDbParseUtil.getJSONDate) and are compared with equals.
 * No formatter or calendar is shared, so all methods may run on any thread.
 */
public final class DateUtil {

    public static final String DATE_FORMAT_RECURRING_HELPER_LONG = "EEEE, dd MMMM yyyy";
    public static final String DATE_FORMAT_RECURRING_DAY_FULL_NAME = "EEEE";
    public static final String DATE_FORMAT_RECURRING_MONTH_FULL_NAME = "MMMM";
    public static final String DATE_FORMAT_REMINDER_HELPER = "dd.MM.yyyy";

    private static final String DATE_FORMAT_DEFAULT = "dd MMM yyyy";
    private static final String TIME_FORMAT_24 = "HH:mm";
    private static final String TIME_FORMAT_12 = "hh:mm";
    private static final String TIME_FORMAT_AM_PM = "a";
    /**
     * A fixed 24 hour day. Days across a DST change last 23 or 25 hours, which is why daysBetween
     * rounds.
     */
    private static final long MILLIS_IN_DAY = 24L * 60 * 60 * 1000;

    private DateUtil() {
    }

    /**
     * A new calendar on every call uses the default time zone and locale, and nothing is shared
     * between threads.
     */
    private static Calendar calendar(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal;
    }

    /**
     * Changes cal in place and returns its time.
     */
    private static Date trim(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = calendar(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    // ***** Now

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        return trimTime(now());
    }

    public static Date tomorrow() {
        return addDays(today(), 1);
    }

    // ***** Trimming, min/max

    /**
     * Same day at 00:00:00.000; null stays null.
     */
    public static Date trimTime(Date date) {
        return date == null ? null : trim(calendar(date));
    }

    public static Date min(Date date1, Date date2) {
        // Null throws a NullPointerException. Equal dates return date2, in max as well.
        return date1.before(date2) ? date1 : date2;
    }

    public static Date max(Date date1, Date date2) {
        return date1.after(date2) ? date1 : date2;
    }

    // ***** Comparisons

    /**
     * Time of day is ignored. Two nulls are the same day, a single null is not.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Reached only when at least one argument is null: true just when both are null.
            return date1 == date2;
        }
        return trimTime(date1).equals(trimTime(date2));
    }

    /**
     * Same instant; null rules as in isSameDay.
     */
    public static boolean isSameTime(Date time1, Date time2) {
        if (time1 == null || time2 == null) {
            return time1 == time2;
        }
        return time1.getTime() == time2.getTime();
    }

    /**
     * True when the first date's day is strictly before the second's; false if either is null.
     */
    public static boolean isDay1BeforeDay2(Date date1, Date date2) {
        return date1 != null && date2 != null && trimTime(date1).before(trimTime(date2));
    }

    /**
     * Strictly earlier instant; false if either is null.
     */
    public static boolean isTime1BeforeTime2(Date time1, Date time2) {
        return time1 != null && time2 != null && time1.getTime() < time2.getTime();
    }

    /**
     * Calendar days from the first date's day to the second's, negative when the second is
     * earlier. Rounding absorbs the hour a DST change adds or removes.
     */
    public static int daysBetween(Date from, Date to) {
        // Example: 00:00 to 00:00 the next day across a spring-forward change is 23 h, 23 / 24 =
        // 0.96, which rounds to 1. A null argument throws a NullPointerException.
        return (int) Math.round((double) (trimTime(to).getTime() - trimTime(from).getTime()) / MILLIS_IN_DAY);
    }

    // ***** Arithmetic

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addHours(Date date, int hours) {
        // Hour fields are added as elapsed time, so across a DST change the wall clock moves one
        // hour more or less than hours.
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    /**
     * Keeps the local time of day, so midnight stays midnight across DST changes.
     */
    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addWeeks(Date date, int weeks) {
        // One week is 7 days; the time of day is kept as in addDays.
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    /**
     * A day missing in the target month is clamped to its last day (31 Jan + 1 month = 28/29 Feb).
     */
    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYears(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * The day of the given date plus a time in hours, rounded to whole minutes: 8.5 gives 08:30,
     * 24 the next midnight. The result is wall-clock time, also on DST days.
     */
    public static Date addFloatTimeToMidnightDate(Date date, float hours) {
        Calendar cal = calendar(trimTime(date));
        // The lenient calendar carries minutes over into hours: 8.5 × 60 = 510 min is 08:30, and
        // 24 × 60 = 1440 min is 00:00 of the next day.
        cal.set(Calendar.MINUTE, Math.round(hours * 60));
        return cal.getTime();
    }

    /**
     * Lenient: hour 24 gives 00:00 of the next day.
     */
    public static Date setHoursAndMinutes(Date date, int hour, int minute) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so the results compare equal with equals.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The day of date with the hour and minute of time.
     */
    public static Date setHoursAndMinutesInDate(Date date, Date time) {
        // Hour and minute are read in the default time zone.
        return setHoursAndMinutes(date, getHours(time), getMinutes(time));
    }

    public static Date setDateInTime(Date date, Date time) {
        return setHoursAndMinutesInDate(date, time);
    }

    // ***** Fields and construction

    public static int getHours(Date date) {
        return calendar(date).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinutes(Date date) {
        return calendar(date).get(Calendar.MINUTE);
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * 0-based, as Calendar.MONTH.
     */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH);
    }

    public static int getDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.DAY_OF_WEEK value (Calendar.SUNDAY is 1).
     */
    public static int getDayOfWeek(Date date) {
        return calendar(date).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * The day at 00:00; month is 0-based.
     */
    public static Date getDate(int year, int month, int dayOfMonth) {
        // Only the date fields are set, so the time is 00:00 local.
        return new GregorianCalendar(year, month, dayOfMonth).getTime();
    }

    /**
     * Seconds are ignored: 14:45 gives 14.75.
     */
    public static float getTimeAsFloat(Date date) {
        Calendar cal = calendar(date);
        // The division by 60f keeps the fraction: minute 45 gives 0.75.
        return cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f;
    }

    /**
     * The latest day on or before date whose day of week is weekStartDay, at 00:00.
     */
    public static Date getFirstDayOfWeek(Date date, int weekStartDay) {
        // Example: Sunday (1) with a Monday start (2) gives (1 - 2 + 7) % 7 = 6 days back. The + 7
        // keeps the operand non-negative, since % of a negative int is negative.
        return addDays(trimTime(date), -((getDayOfWeek(date) - weekStartDay + 7) % 7));
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return trim(cal);
    }

    /**
     * The last day of the month at 00:00 (not at its end).
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar cal = calendar(date);
        // getActualMaximum is the length of that month in that year, 28 to 31.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return trim(cal);
    }

    // ***** Recurrence search; every result is on or after the day of from, at 00:00

    public static Date findFollowingDayOfWeek(Date from, int dayOfWeek) {
        // Example: from Friday (6) to Monday (2) is (2 - 6 + 7) % 7 = 3 days ahead. The same
        // weekday gives 0, so from itself matches.
        return addDays(trimTime(from), (dayOfWeek - getDayOfWeek(from) + 7) % 7);
    }

    /**
     * A month without that day uses its last day instead, as addMonths does.
     */
    public static Date findFollowingDayOfMonth(Date from, int dayOfMonth) {
        Date fromDay = trimTime(from);
        Calendar cal = calendar(fromDay);
        // Starting on the 1st means the clamp sees this month's length and nothing rolls into the
        // next month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (setDayOfMonthClamped(cal, dayOfMonth).before(fromDay)) {
            // Back to the 1st before adding a month, so the add cannot clamp. Example: day 15 from
            // 20 Apr gives 15 May; day 31 from 1 Feb gives 28 or 29 Feb.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1);
            setDayOfMonthClamped(cal, dayOfMonth);
        }
        return cal.getTime();
    }

    /**
     * month is 0-based; 29 Feb becomes 28 Feb in other years, as addYears does.
     */
    public static Date findFollowingDayOfYear(Date from, int dayOfMonth, int month) {
        Date fromDay = trimTime(from);
        Calendar cal = calendar(fromDay);
        // The day is set to 1 before the month. Otherwise a day like 31 would roll over when the
        // month is shorter (31 Jan set to Feb leniently becomes early March).
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        if (setDayOfMonthClamped(cal, dayOfMonth).before(fromDay)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // The day is on the 1st while the year advances, so February cannot overflow; the day
            // is clamped again for the new year.
            cal.add(Calendar.YEAR, 1);
            setDayOfMonthClamped(cal, dayOfMonth);
        }
        return cal.getTime();
    }

    /**
     * cal must be on the 1st of the wanted month.
     */
    private static Date setDayOfMonthClamped(Calendar cal, int dayOfMonth) {
        // Example: 31 in April becomes 30; 29 in February of a non-leap year becomes 28.
        cal.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return cal.getTime();
    }

    // ***** Formatting

    /**
     * Formats in the app language (pref_active_user_language); a null pattern uses a short date.
     * Null date gives null.
     */
    public static String getDateAsString(Context context, Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // "en" is used when no language is stored.
        Locale locale = LanguageUtil.getLocaleFromString(SharedPrefsUtil.getString(context, SharedPrefsUtil.PREF_ACTIVE_USER_LANGUAGE, "en"));
        return new SimpleDateFormat(pattern != null ? pattern : DATE_FORMAT_DEFAULT, locale).format(date);
    }

    /**
     * "HH:mm", or "hh:mm AM" in 12 hour mode; null date gives null.
     */
    public static String getHourAsString(Date date, boolean is24h) {
        if (date == null) {
            return null;
        }
        // + binds tighter than ?:, so the space and AM/PM belong only to the 12 hour pattern.
        // There is no Locale argument, so the default locale applies, not the app language.
        return new SimpleDateFormat(is24h ? TIME_FORMAT_24 : TIME_FORMAT_12 + " " + TIME_FORMAT_AM_PM).format(date);
    }

    /**
     * HTML for StringUtil.fromHtml: in 12 hour mode the AM/PM mark is small and raised, as in
     * DateLeftRight. Null date gives null.
     */
    public static String getHourAsStringSubscriptMode(Date date, boolean is24h) {
        if (date == null) {
            return null;
        }
        if (is24h) {
            return getHourAsString(date, true);
        }
        // hh shows 12 for noon and midnight, never 00.
        return new SimpleDateFormat(TIME_FORMAT_12).format(date)
                + "<small><sup>" + new SimpleDateFormat(TIME_FORMAT_AM_PM).format(date) + "</sup></small>";
    }

    /**
     * Date and time for log messages.
     */
    public static String getTimeAsString(Date date, boolean is24h) {
        if (date == null) {
            return null;
        }
        // The parentheses keep the date prefix in both modes.
        return new SimpleDateFormat("dd.MM.yyyy " + (is24h ? TIME_FORMAT_24 : TIME_FORMAT_12 + " " + TIME_FORMAT_AM_PM)).format(date);
    }
}
