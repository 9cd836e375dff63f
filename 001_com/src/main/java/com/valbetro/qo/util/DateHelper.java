/*
 * Formats, parses, validates and does arithmetic on dates and times held as strings, Date objects
 * or epoch milliseconds, all in the JVM default time zone. The shared static formatters are used
 * by static methods only inside synchronized methods. Most of those methods turn leniency off
 * before use, so an impossible value such as a 30th of February throws instead of rolling over.
 * Most other formatting methods build a fresh formatter for each call. Month numbers enter and
 * leave the API as 1 to 12 and go through two private mapping helpers. checkDuration builds on
 * checkTime and formatTime.
 */
package com.valbetro.qo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers over shared SimpleDateFormat instances; the methods that use them are
 * synchronized, as SimpleDateFormat is not thread-safe.
 */
public final class DateHelper {
    /**
     * Static synchronized methods lock on DateHelper.class. Outside code that touches these public
     * formatters is serialized with them only if it holds that same lock.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    public static SimpleDateFormat compactDateFormat = new SimpleDateFormat(
            "yyyyMMdd");
    public static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat compactTimeFormat = new SimpleDateFormat(
            "HHmmss");
    /**
     * There is no separator between day and hour, so a valid string is yyyy-MM-dd directly
     * followed by HH:mm:ss, 18 characters in all.
     */
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-ddHH:mm:ss");

    /**
     * Static callers never run this constructor, so its setting cannot be relied on; the parsing
     * methods set leniency again themselves.
     */
    public DateHelper() {
        dateFormat.setLenient(false);
    }

    /**
     * 当前日期字符串, 格式 yyyy-MM-dd
     */
    public static final synchronized String getCurDate() {
        dateFormat.setLenient(false);
        return dateFormat.format(new Date());
    }

    public static final String getCurYear() {
        return new SimpleDateFormat("yyyy").format(new Date());
    }

    public static final String getCurTime() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * A time of 0 ms counts as unset and gives an empty string. Any other value gives the local
     * time of day as zero-padded HH:mm:ss with the date dropped, which checkDuration needs for its
     * string comparison.
     */
    public static final String formatTime(long time) {
        if (time == 0) {
            return "";
        }
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        return f.format(new Date(time));
    }

    public static final synchronized String formatDate(long time) {
        return dateFormat.format(new Date(time));
    }

    public static final String formatDateLongestString(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return f.format(new Date(time));
    }

    public static final String getIdTime(long time) {
        SimpleDateFormat f = new SimpleDateFormat("HH");
        return f.format(new Date(time));
    }

    public static final String getCurDateLongestString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    public static final String getCurDateLongestString2() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The milliseconds field lets two calls within the same second still differ, which the two
     * variants above cannot do.
     */
    public static final String getCurDateLongestString3() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
    }

    /**
     * 按指定格式返回当前日期时间字符串
     * 
     * @param fmt :日期时间格式字符串,as yyyy-MM-dd HH:mm:ss
     */
    public static final String getCurDate(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    /**
     * Get date with numeric month
     * 
     * @return Date
     */
    public static final Date getDate(int year, int month, int date, int hour,
            int minute) {
        // Months outside 1 to 12 silently become January. The calendar is lenient by default, so
        // an overflowing day rolls forward: month 2, day 30 lands on the 1st or 2nd of March,
        // depending on whether February has 29 days. Seconds and milliseconds are zero.
        return new GregorianCalendar(year, numberToCalendarMonth(month), date,
                hour, minute).getTime();
    }

    public static final Date getDate(int year, int month, int date) {
        return new GregorianCalendar(year, numberToCalendarMonth(month), date)
                .getTime();
    }

    /**
     * Add days to an input date and return the result
     * 
     * @return Date
     */
    public static final Date addDays(Date date, int delta) {
        // Shifts by exact multiples of 24 hours, not calendar days; for example, delta 2 adds
        // 172,800,000 ms. Across a daylight-saving change, the local clock time of the result
        // therefore moves. The cast to long keeps large deltas from overflowing int.
        long deltaMillis = ((long) delta * 86400 * 1000);
        Date t = new Date();
        t.setTime(date.getTime() + deltaMillis);
        return t;
    }

    /**
     * Counts calendar days, so month and year ends roll over: adding 1 to a month's last day gives
     * the 1st of the next. Text the shared formatter cannot parse throws ParseException.
     */
    public static synchronized String addDays(String dateStr, int delta) throws Exception {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(dateFormat.parse(dateStr));
        c.add(Calendar.DATE, delta);
        Date dateFrom = c.getTime();
        return dateFormat.format(dateFrom);
    }

    /**
     * Get the difference in days between date1 and date2, counted in local days
     */
    public static int dayDiff(Date date1, Date date2) {
        // Each instant is turned into local wall-clock milliseconds by adding the offset in force
        // at that instant, then divided by the day length. The result therefore counts midnights
        // crossed, not 24-hour spans: in a UTC+8 zone, 00:30 minus 23:30 of the evening before
        // gives 1. The result is positive when date1 is later.
        long l1 = ((long) 86400 * 1000);
        TimeZone tz = TimeZone.getDefault();
        long diffDay = (date1.getTime() + tz.getOffset(date1.getTime())) / l1
                - (date2.getTime() + tz.getOffset(date2.getTime())) / l1;
        return (new Long(diffDay)).intValue();
    }

    /**
     * Get year from date
     */
    public static int getYear(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Get month from date
     * 
     * @return int[1,12]
     */
    public static int getMonth(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendarMonthToNumber(calendar.get(Calendar.MONTH));
    }

    /**
     * Get day from date
     */
    public static int getDay(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(Calendar.DATE);
    }

    /**
     * Get week day from date e.g.: Sunday = 1 Monday = 2 ... Saturday = 7
     */
    public static int getWeek(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Get hour from date
     */
    public static int getHour(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get minute from date
     */
    public static int getMinute(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Any value that is not one of the twelve constants, such as Calendar.UNDECIMBER, falls
     * through to 1.
     */
    private static int calendarMonthToNumber(int month) {
        if (month == Calendar.JANUARY) {
            return 1;
        } else if (month == Calendar.FEBRUARY) {
            return 2;
        } else if (month == Calendar.MARCH) {
            return 3;
        } else if (month == Calendar.APRIL) {
            return 4;
        } else if (month == Calendar.MAY) {
            return 5;
        } else if (month == Calendar.JUNE) {
            return 6;
        } else if (month == Calendar.JULY) {
            return 7;
        } else if (month == Calendar.AUGUST) {
            return 8;
        } else if (month == Calendar.SEPTEMBER) {
            return 9;
        } else if (month == Calendar.OCTOBER) {
            return 10;
        } else if (month == Calendar.NOVEMBER) {
            return 11;
        } else if (month == Calendar.DECEMBER) {
            return 12;
        }
        return 1;
    }

    public static String format(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Maps onto Calendar's zero-based constants; anything else, including 0 and 13, becomes
     * January instead of failing.
     */
    private static int numberToCalendarMonth(int month) {
        if (month == 1) {
            return Calendar.JANUARY;
        } else if (month == 2) {
            return Calendar.FEBRUARY;
        } else if (month == 3) {
            return Calendar.MARCH;
        } else if (month == 4) {
            return Calendar.APRIL;
        } else if (month == 5) {
            return Calendar.MAY;
        } else if (month == 6) {
            return Calendar.JUNE;
        } else if (month == 7) {
            return Calendar.JULY;
        } else if (month == 8) {
            return Calendar.AUGUST;
        } else if (month == 9) {
            return Calendar.SEPTEMBER;
        } else if (month == 10) {
            return Calendar.OCTOBER;
        } else if (month == 11) {
            return Calendar.NOVEMBER;
        } else if (month == 12) {
            return Calendar.DECEMBER;
        }
        return Calendar.JANUARY;
    }

    /**
     * duration in milliseconds, graded by minutes: minutes<0.5 - return "0"
     * 0.5<=minutes<1 - return "1" 1<=minutes<2 - return "2" 2<=minutes<3 -
     * return "3" 3<=minutes<4 - return "4" 4<=minutes<5 - return "5"
     * 5<=minutes<10 - return "6" 10<=minutes<30 - return "7" 30<=minutes<60 -
     * return "8" 60<=minutes<120 - return "9" minutes>=120 - return "10"
     */
    public static String convertDuration(long duration) {
        String durationGrade = "0";
        // Each grade includes its lower bound and excludes its upper one: 90,000 ms is 1.5
        // minutes, giving "2". Negative durations give "0".
        double durationMinute = duration / 60000.0;
        if (durationMinute < 0.5) {
            durationGrade = "0";
        } else if (durationMinute >= 0.5 && durationMinute < 1) {
            durationGrade = "1";
        } else if (durationMinute >= 1 && durationMinute < 2) {
            durationGrade = "2";
        } else if (durationMinute >= 2 && durationMinute < 3) {
            durationGrade = "3";
        } else if (durationMinute >= 3 && durationMinute < 4) {
            durationGrade = "4";
        } else if (durationMinute >= 4 && durationMinute < 5) {
            durationGrade = "5";
        } else if (durationMinute >= 5 && durationMinute < 10) {
            durationGrade = "6";
        } else if (durationMinute >= 10 && durationMinute < 30) {
            durationGrade = "7";
        } else if (durationMinute >= 30 && durationMinute < 60) {
            durationGrade = "8";
        } else if (durationMinute >= 60 && durationMinute < 120) {
            durationGrade = "9";
        } else if (durationMinute >= 120) {
            durationGrade = "10";
        }
        return durationGrade;
    }

    /**
     * Passes only when both strings are strict HH:mm:ss and timeFrom is strictly earlier, except
     * that a pair of 00:00:00 is accepted as is. Null input or any parse error is swallowed and
     * reported as false.
     */
    public static boolean checkTime(String timeFrom, String timeTo) {
        try {
            if (timeFrom != null && timeFrom.equals("00:00:00")
                    && timeTo != null && timeTo.equals("00:00:00")) {
                return true;
            }
            // Both times get the same date prefix, so comparing the parsed Dates compares only the
            // time of day.
            String timeFrom2 = new StringBuffer("19800101").append(timeFrom)
                    .toString();
            String timeTo2 = new StringBuffer("19800101").append(timeTo)
                    .toString();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyyMMddHH:mm:ss", Locale.US);
            dateFormat.setLenient(false);
            Date timeFrom3 = dateFormat.parse(timeFrom2);
            Date timeTo3 = dateFormat.parse(timeTo2);
            // parse ignores trailing text and accepts unpadded numbers. This round trip rejects
            // anything that does not format back identically, such as 9:00:00 for 09:00:00.
            if (!(dateFormat.format(timeFrom3).equals(timeFrom2) && dateFormat
                    .format(timeTo3).equals(timeTo2))) {
                return false;
            }
            if (dateFormat.parse(timeFrom2).compareTo(
                    dateFormat.parse(timeTo2)) < 0)
                return true;
            else
                return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Zero-padded HH:mm:ss has fixed width, so string order is clock order, and both bounds are
     * inclusive. Time 0 formats as an empty string, which sorts before every valid bound and
     * fails.
     */
    public static boolean checkDuration(long time, String min, String max) {
        if (!checkTime(min, max))
            return false;
        String t = formatTime(time);
        if (t.compareTo(min) >= 0 && t.compareTo(max) <= 0)
            return true;
        else
            return false;
    }

    /**
     * Text that fails the strict parse of the 18-character layout throws ParseException to the
     * caller.
     */
    public static synchronized long getTimeByLongestStr(String date) throws Exception {
        dateTimeFormat.setLenient(false);
        return dateTimeFormat.parse(date).getTime();
    }

    /**
     * return millesecond
     * 
     * @param time1 date1, format yyyy-MM-ddHH:mm:ss
     * @param time2 date2, format yyyy-MM-ddHH:mm:ss
     */
    public static synchronized long getTimeDiffByLongestStr(String time1, String time2)
            throws Exception {
        dateTimeFormat.setLenient(false);
        Date date1 = dateTimeFormat.parse(time1);
        Date date2 = dateTimeFormat.parse(time2);
        return (date1.getTime() - date2.getTime());
    }

    /**
     * The length and dash checks reject strings that would parse by prefix, such as a date
     * followed by extra characters. The strict parse then rejects an impossible month or day, and
     * the formatted result is discarded.
     */
    public static synchronized boolean isValidDate(String date) { // 检查是否是合法的日期字符串
        try {
            if ((date == null) || (date.length() != 10)
                    || (date.indexOf("-") == -1)) {
                return false;
            }
            dateFormat.setLenient(false);
            dateFormat.format(dateFormat.parse(date));
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike isValidDate there is no separator test here, so only the length guards the input
     * before the strict parse.
     */
    public static synchronized boolean isValidDate8(String date) { // 检查是否是合法的日期字符串
        try {
            if ((date == null) || (date.length() != 8)) {
                return false;
            }
            compactDateFormat.setLenient(false);
            compactDateFormat.format(compactDateFormat.parse(date));
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean isValidMonth6(String date) { // 检查是否是合法的年月字符串
        try {
            if ((date == null) || (date.length() != 6)) {
                return false;
            }
            monthFormat.setLenient(false);
            monthFormat.format(monthFormat.parse(date));
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The value is trimmed before the length test, so surrounding spaces are allowed but a single
     * digit such as 7 is rejected. Non-numeric text throws and gives false.
     */
    public static boolean isValidMonth2(String month) { // 月份是否合法
        try {
            if ((month == null) || (month.trim().length() != 2)) {
                return false;
            }
            int mTmp = Integer.valueOf(month.trim()).intValue();
            if ((mTmp < 1) || (mTmp > 12)) {
                return false;
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The value must have four characters after trimming and lie between 1970 and 3000, both
     * inclusive.
     */
    public static boolean isValidYear4(String year) { // 年份是否合法
        try {
            if ((year == null) || (year.trim().length() != 4)) {
                return false;
            }
            int yTmp = Integer.valueOf(year.trim()).intValue();
            if ((yTmp < 1970) || (yTmp > 3000)) {
                return false;
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With leniency off, an hour, minute or second out of range throws, so the method returns
     * false.
     */
    public static synchronized boolean isValidTime(String time) { // 检查是否是合法的时间字符串
        try {
            if ((time == null) || (time.length() != 8)
                    || (time.indexOf(":") == -1)) {
                return false;
            }

            timeFormat.setLenient(false);
            timeFormat.format(timeFormat.parse(time));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
