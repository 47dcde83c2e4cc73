/*
 * Converts between strings and Joda-Time dates, date-times and times, and adds a few date checks.
 * Every parse and format overload hands off to a version that takes an explicit pattern, and that
 * version returns null on empty input or on failure. The string star lookup parses with the
 * default yyyy-MM-dd pattern and then maps the day of the year to a sign name. getMeetupInitTime
 * rounds the current clock to the next 13:00 or 18:00 slot. No state is shared between methods.
 */
package com.pririvik.app.util;

import android.support.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public class DateUtils {

    //  e.g. parseDate("2015-12-09")
    @Nullable
    public static LocalDate parseDate(String dateStr) {
        // With exactly one pattern, Java prefers the fixed-arity (String, String) overload over
        // the varargs one, so this call goes to the logging version below.
        return parseDate(dateStr, "yyyy-MM-dd");
    }

    //  accepts any of the given patterns; returns null if none of them matches
    @Nullable
    public static LocalDate parseDate(String dateStr, String ... patterns) {
        // Stays null if building the formatter or parsing throws; every exception here is
        // swallowed without being logged.
        LocalDate date = null;

        try {
            DateTimeParser[] parsers = new DateTimeParser[patterns.length];
            for (int i = 0; i < patterns.length; i++) {

                // Only the parser half of each pattern is kept, so the combined formatter can
                // parse but cannot print.
                parsers[i] = DateTimeFormat.forPattern(patterns[i]).getParser();
            }

            // append(null, parsers) makes the patterns alternatives; with "yyyy-MM-dd" and
            // "d/M/yyyy", both "2015-12-09" and "9/12/2015" would parse.
            DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null, parsers).toFormatter();

            date = formatter.parseLocalDate(dateStr);

        } catch (Exception ex) {
        }

        return date;
    }

    //  e.g. parseDate("2015-12-09", "yyyy-M-d")
    @Nullable
    static LocalDate parseDate(String dateStr, String pattern) {
        // A null or empty string or pattern skips parsing and returns null without logging.
        if (Utils.isNotEmpty(dateStr) && Utils.isNotEmpty(pattern)) {
            try {
                // The whole string must match the pattern; leftover text makes Joda throw, which
                // is logged and gives null.
                return DateTimeFormat.forPattern(pattern).parseLocalDate(dateStr);
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return null;
    }

    //  e.g. 01 January, 2016
    public static String formatDate(LocalDate date) {

        return formatDate(date, "dd MMMM, yyyy");
    }

    public static String formatDate(LocalDate date, String format) {
        // A null date or empty format gives null; month names such as MMMM follow the default
        // locale.
        if (date != null && Utils.isNotEmpty(format)) {
            try {
                DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
                return formatter.print(date);
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return null;
    }

    //  e.g. parseDateTime("2015-01-01 10:30:59")
    @Nullable
    public static DateTime parseDateTime(String dateStr) {
        return parseDateTime(dateStr, "yyyy-MM-dd HH:mm:ss");
    }

    //  e.g. parseDateTime("2015-06-01 20:30:59.332", "yyyy-MM-dd HH:mm:ss.SSS")
    //  e.g. parseDateTime("2014-11-25 19:04:27", "yyyy-MM-dd HH:mm:ss")
    @Nullable
    public static DateTime parseDateTime(String dateStr, String pattern) {

        return parseDateTime(dateStr, pattern, null);
    }

    //  e.g. parseDateTime("2015-06-01 20:30:59.332", "yyyy-MM-dd HH:mm:ss.SSS")
    @Nullable
    public static DateTime parseDateTime(String dateStr, String pattern, DateTimeZone dateTimeZone) {
        if (Utils.isNotEmpty(dateStr) && Utils.isNotEmpty(pattern)) {

            try {

                // Without a zone the formatter uses the default time zone; withZone puts the
                // parsed result in the given zone.
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);

                if (dateTimeZone != null) {
                    dateTimeFormatter = dateTimeFormatter.withZone(dateTimeZone);
                }

                return dateTimeFormatter.parseDateTime(dateStr);
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return null;
    }

    //  e.g. 01 January, 2016
    public static String formatDateTime(DateTime date) {
        // The default pattern prints only the date, so the time of day is dropped.
        return formatDateTime(date, "dd MMMM, yyyy");
    }

    public static String formatDateTime(DateTime date, String format) {
        if (date != null && Utils.isNotEmpty(format)) {

            try {

                DateTimeFormatter formatter = DateTimeFormat.forPattern(format);

                return formatter.print(date);
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return null;
    }

    //  e.g. 8:30 PM
    public static String formatTime(LocalTime time) {

        return formatTime(time, "h:mm a");
    }

    /**
     * The 12-hour "h" and the "a" marker make 20:30 print in PM form; this overload is reachable
     * only through the one-argument version.
     */
    private static String formatTime(LocalTime time, String format) {
        if (time != null && Utils.isNotEmpty(format)) {
            try {
                DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
                return formatter.print(time);
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return null;
    }


    public static String getStarFromDate(LocalDate date) {
        // The date must be non-null; getDayOfYear gives a value from 1 to 366.
        return getZodiacSign(date.getDayOfYear());
    }

    public static String getStarFromDate(String dateStr) {
        // Uses the yyyy-MM-dd pattern; an empty or unparseable string gives "" rather than null.
        LocalDate date = parseDate(dateStr);

        if (date != null) {
            return getZodiacSign(date.getDayOfYear());
        } else {
            return "";
        }
    }

    //  date is the day of the year
    private static String getZodiacSign(int date) {

        // The ranges cover every int without overlapping, so exactly one branch assigns and sign
        // is never null at return; for example, day 100 falls in 80..110 and gives Aries.
        String sign = null;

        if (date >= 80 && date <= 110) {
            sign = "Aries";
        } else if (date >= 111 && date <= 141) {
            sign = "Taurus";
        }

        if (date >= 142 && date <= 172) {
            sign = "Gemini";
        }
        if (date >= 173 && date <= 203) {
            sign = "Cancer";
        }
        if (date >= 204 && date <= 234) {
            sign = "Leo";
        }
        if (date >= 235 && date <= 265) {
            sign = "Virgo";
        }
        if (date >= 266 && date <= 295) {
            sign = "Libra";
        }
        if (date >= 296 && date <= 325) {
            sign = "Scorpio";
        }
        if (date >= 326 && date <= 355) {
            sign = "Sagittarius";
        }
        // Capricorn wraps the year end, so both day 360 and day 5 land here.
        if (date >= 356 || date <= 19) {
            sign = "Capricorn";
        }
        if (date >= 20 && date <= 49) {
            sign = "Aquarius";
        }
        if (date >= 50 && date <= 79) {
            sign = "Pisces";
        }

        return sign;
    }

    public static DateTime getMeetupInitTime() {
        DateTime dateTime = DateTime.now();

        // Example: at 20:10 this gives 13:00 tomorrow, at 15:42 it gives 18:00 today, and at 09:05
        // it gives 13:00 today.
        if (dateTime.hourOfDay().get() >= 18) {
            // Only the hour and minute are replaced, so seconds and milliseconds keep their values
            // from now().
            dateTime = dateTime.plusDays(1).withHourOfDay(13).withMinuteOfHour(0);
        } else if (dateTime.hourOfDay().get() >= 13) {
            dateTime = dateTime.withHourOfDay(18).withMinuteOfHour(0);
        } else {
            dateTime = dateTime.withHourOfDay(13).withMinuteOfHour(0);
        }

        return dateTime;

    }

    public static boolean isAPastDate(DateTime dateTime) {
        // Only calendar dates are compared, so a time earlier today is neither past nor future;
        // null gives false.
        return dateTime != null && dateTime.toLocalDate().isBefore(LocalDate.now());
    }

    public static boolean isAFutureDate(DateTime dateTime) {
        return dateTime != null && dateTime.toLocalDate().isAfter(LocalDate.now());
    }

    public static boolean isToday(DateTime dateTime) {
        return dateTime!= null && isToday(dateTime.toLocalDate());
    }

    public static boolean isToday(LocalDate dateTime) {
        return dateTime!= null && dateTime.isEqual(LocalDate.now());
    }
}
