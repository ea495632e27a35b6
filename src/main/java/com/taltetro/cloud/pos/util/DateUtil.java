/*
 * Builds date strings for report ranges such as today and the current or previous week, month,
 * quarter and year. It also reads times in the device zone or in a zone taken from the TimeZone
 * system parameter. Most range methods move the Calendar passed in and format it with dateOfToday
 * at each step. The caller's Calendar therefore ends on the last date formatted, and callers that
 * need it again should pass a copy. The remaining helpers parse or reformat strings with
 * SimpleDateFormat and return an empty string or 0 when parsing fails.
 */
package com.taltetro.cloud.pos.util;

import android.util.Log;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.rpos.mobile.BuildConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    private static final String TAG = "DateUtil";
    /**
     * Public and not final, so an assignment elsewhere changes the fallback zone for every later
     * lookup in this class.
     */
    public static String DEFAULT_TIMEZONE = "GMT+08:00";

    /**
     * 返回当前日期
     * @param currentCalendar
     * @return
     */
    public static String dateOfToday(Calendar currentCalendar) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, currentCalendar.toString());
        }
        // Calendar.MONTH counts from 0, hence the +1. Month and day are padded to two digits, so
        // month index 2 with day 9 gives yyyy-03-09.
        int dayOfToday = currentCalendar.get(Calendar.DATE);
        int monthOfToday = currentCalendar.get(Calendar.MONTH) + 1;
        int yearOfToday = currentCalendar.get(Calendar.YEAR);
        String str_month = "";
        String str_date = "";
        if (monthOfToday < 10) {
            str_month = "0" + monthOfToday;
        } else {
            str_month = "" + monthOfToday;
        }

        if (dayOfToday < 10) {
            str_date = "0" + dayOfToday;
        } else {
            str_date = "" + dayOfToday;
        }
        return yearOfToday + "-" + str_month + "-" + str_date;
    }

    public static String dateOfSevenDay(Calendar c) {
        // Moves c back seven days in place, changing the caller's Calendar. Month and year roll
        // over: the 3rd of a month becomes the 27th of a 31-day previous month.
        c.add(Calendar.DAY_OF_MONTH, -7);
        String str_month = "";
        String str_date = "";
        int mon = c.get(Calendar.MONTH) + 1;
        if (mon < 10) {
            str_month = "0" + mon;
        } else {
            str_month = "" + mon;
        }

        int day = c.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            str_date = "0" + day;
        } else {
            str_date = "" + day;
        }
        return c.get(Calendar.YEAR) + "-" + str_month + "-" + str_date;
    }

    public static String dateOfFifteenDay(Calendar c) {
        // Same steps as dateOfSevenDay, but fifteen days back.
        c.add(Calendar.DAY_OF_MONTH, -15);
        String str_month = "";
        String str_date = "";
        int mon = c.get(Calendar.MONTH) + 1;
        if (mon < 10) {
            str_month = "0" + mon;
        } else {
            str_month = "" + mon;
        }
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            str_date = "0" + day;
        } else {
            str_date = "" + day;
        }
        return c.get(Calendar.YEAR) + "-" + str_month + "-" + str_date;
    }

    /**
     * 返回昨天日期
     * @param currentCalendar
     * @return
     */
    public static String dateOfYesterday(Calendar currentCalendar) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, currentCalendar.toString());
        }
        // Moves the caller's Calendar back one day before formatting, so January 1 becomes
        // December 31 of the previous year.
        currentCalendar.add(Calendar.DATE, -1);
        return dateOfToday(currentCalendar);
    }

    /**
     * 返回当前星期的起始日期
     * @param currentCalendar
     * @return [0] 星期的起始日期, [1] 星期的结束日期
     */
    public static String[] dateOfCurrentWeek(Calendar currentCalendar) {
        // Formatted before the Calendar moves; it is the end of the range, which is today rather
        // than the end of the week.
        String currentDate = dateOfToday(currentCalendar);		// 星期的结束日期

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this is the number of days since
        // Sunday. A Wednesday gives 4 - 1 = 3, and the start is the Sunday three days earlier. On
        // a Sunday the range is a single day.
        int dayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "dayOfWeek:" + dayOfWeek);
        }
        currentCalendar.add(Calendar.DATE, 0 - dayOfWeek);
        String startDate = dateOfToday(currentCalendar);			// 星期的起始日期

        return new String[]{startDate, currentDate};
    }

    /**
     * 返回上个星期的起始日期
     * @param currentCalendar
     * @return [0] 星期的起始日期, [1] 星期的结束日期
     */
    public static String[] dateOfLastWeek(Calendar currentCalendar) {
        // Stepping back DAY_OF_WEEK days lands on the previous Saturday; from a Wednesday (4) it
        // goes back 4 days. Stepping back 7 - 1 = 6 more days then reaches the Sunday before that.
        // Whatever the variable names say, the pair is that Sunday and that Saturday.
        int dayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK);
        currentCalendar.add(Calendar.DATE, 0 - dayOfWeek);
        String lastSunday = dateOfToday(currentCalendar);
        int dayOfLastSunday = currentCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        currentCalendar.add(Calendar.DATE, 0 - dayOfLastSunday);
        String lastMonday = dateOfToday(currentCalendar);
        return new String[]{lastMonday, lastSunday};
    }

    /**
     * 返回当月的起始和结束日期
     * @param currentCalendar
     * @return	[0] 当月起始, [1] 当月结束
     */
    public static String[] dateOfCurrentMonth(Calendar currentCalendar) {
        // The end is today, not the last day of the month. Setting DATE to 1 then moves the
        // caller's Calendar to the first of the month.
        String currentDate = dateOfToday(currentCalendar);					// 月份结束日期
        currentCalendar.set(Calendar.DATE, 1);
        String startDate = dateOfToday(currentCalendar);				// 月份起始日期
        return new String[]{startDate, currentDate};
    }

    /**
     * 返回上个月的起始和结束日期
     * @param currentCalendar
     * @return	[0] 上个月起始, [1] 上个月结束
     */
    public static String[] dateOfLastMonth(Calendar currentCalendar) {
        // Going back as many days as the current day of month lands on the last day of the
        // previous month. For example, the 15th of March goes back 15 days to the 28th or 29th of
        // February. Going back that day number minus one then reaches the 1st.
        int currentDayOfMonth = currentCalendar.get(Calendar.DAY_OF_MONTH);
        currentCalendar.add(Calendar.DATE, 0 - currentDayOfMonth);
        String endDate = dateOfToday(currentCalendar);								// 上月结束日期
        currentDayOfMonth = currentCalendar.get(Calendar.DAY_OF_MONTH);
        currentCalendar.add(Calendar.DATE, 0 - (currentDayOfMonth - 1));
        String startDate = dateOfToday(currentCalendar);							// 上月起始日期
        return new String[]{startDate, endDate};
    }

    /**
     * 返回本季度的起始日期和结束日期
     * @param currentCalendar
     * @return [0] 本季度起始, [1] 本季度结束
     */
    public static String[] dateOfCurrentSeason(Calendar currentCalendar) {
        String thisDate = dateOfToday(currentCalendar);
        int currentYearOfMonth = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH);
        int thisMonth = Calendar.JANUARY;
        // Calendar months are 0-based, so quarters start at months 0, 3, 6 and 9. MAY (4) is below
        // JULY (6) and gives APRIL, so the start is April 1. The end is today.
        if (currentMonth < Calendar.APRIL) {
            thisMonth = 0;
        } else if (currentMonth < Calendar.JULY) {
            thisMonth = Calendar.APRIL;
        } else if (currentMonth < Calendar.OCTOBER) {
            thisMonth = Calendar.JULY;
        } else {
            thisMonth = Calendar.OCTOBER;
        }
        // set() changes only the year, month and day; the time of day stays as it was.
        currentCalendar.set(currentYearOfMonth, thisMonth, 1);
        String startDate = dateOfToday(currentCalendar);
        return new String[]{startDate, thisDate};
    }

    /**
     * 上季度的第一天和最后一天
     *
     * @return
     */
    public static String[] dateOfLastSeason(Calendar currentCalendar) {
        int curYear = currentCalendar.get(Calendar.YEAR);
        int curMonth = currentCalendar.get(Calendar.MONTH);
        String startDate = "";
        String endDate = "";
        // The previous quarter's bounds are fixed dates. In the first quarter they fall in the
        // prior year: a February date gives October 1 to December 31 of the year before.
        if (curMonth < Calendar.APRIL) { // 说明是第一季度
            currentCalendar.set(curYear - 1, Calendar.OCTOBER, 1);
            startDate = DateUtil.dateOfToday(currentCalendar);
            currentCalendar.set(curYear - 1, Calendar.DECEMBER, 31);
            endDate = DateUtil.dateOfToday(currentCalendar);
        } else if (curMonth < Calendar.JULY) {
            currentCalendar.set(curYear, Calendar.JANUARY, 1);
            startDate = DateUtil.dateOfToday(currentCalendar);
            currentCalendar.set(curYear, Calendar.MARCH, 31);
            endDate = DateUtil.dateOfToday(currentCalendar);
        } else {
            // JULY to SEPTEMBER gives April 1 to June 30, and OCTOBER to DECEMBER gives July 1 to
            // September 30.
            if (curMonth < Calendar.OCTOBER) {
                currentCalendar.set(curYear, Calendar.APRIL, 1);
                startDate = DateUtil.dateOfToday(currentCalendar);
                currentCalendar.set(curYear, Calendar.JUNE, 30);
                endDate = DateUtil.dateOfToday(currentCalendar);
            } else {
                currentCalendar.set(curYear, Calendar.JULY, 1);
                startDate = DateUtil.dateOfToday(currentCalendar);
                currentCalendar.set(curYear, Calendar.SEPTEMBER, 30);
                endDate = DateUtil.dateOfToday(currentCalendar);
            }
        }
        return new String[]{startDate, endDate};
    }

    /**
     * 返回当年的起始日期和结束日期
     * @param currentCalendar 当前日期
     * @return [0] 当年起始日期, [1] 当年结束日期
     */
    public static String[] dateOfCurrentYear(Calendar currentCalendar) {
        String currentDate = dateOfToday(currentCalendar);
        int year=currentCalendar.get(Calendar.YEAR);
        // Month 0 is January, so this moves the caller's Calendar to January 1. The end of the
        // range is today.
        currentCalendar.set(year, 0, 1);
        String startDate = dateOfToday(currentCalendar);
        return new String[]{startDate, currentDate};
    }


    /**
     * A null zone uses the device default. TimeZone.getTimeZone returns GMT for an ID it does not
     * recognise, so a bad zone string gives GMT times with no error.
     */
    private static Calendar getCalendarByTimeZone(String timeZone) {
        Calendar calendar ;
        if (timeZone == null) {
            calendar = Calendar.getInstance();
        } else {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        }
        return calendar;
    }

    public static Calendar getServiceCalendar() {
        // Reads the TimeZone system parameter, passing DEFAULT_TIMEZONE as the fallback.
        String timeZone = DbSQLite.GetSysParam("TimeZone", DEFAULT_TIMEZONE);
        return getCalendarByTimeZone(timeZone);
    }

    public static Calendar getClientCalendar() {
        return getCalendarByTimeZone(null);
    }

    public static String getDateTimebyTimeZone(SimpleDateFormat formatter) {
        TimeZone sourceTimeZone = TimeZone.getDefault();
        String timeZone = DbSQLite.GetSysParam("TimeZone", DEFAULT_TIMEZONE);
        TimeZone targetTimeZone = TimeZone.getTimeZone(timeZone);
        // Shifts the current instant by the difference between the raw offsets, so a formatter in
        // the device zone prints the target zone's wall time. For example, a device at GMT+00:00
        // with target GMT+08:00 adds 28,800,000 ms. Raw offsets leave out daylight saving, and the
        // result is right only when the formatter uses the device default zone.
        Long targetTimeInMillis = getCalendarByTimeZone(null).getTimeInMillis() - sourceTimeZone.getRawOffset() + targetTimeZone.getRawOffset();
        Date date = new Date(targetTimeInMillis);
        return formatter.format(date);
    }

    public static String getLocalDateTime(SimpleDateFormat formatter) {
        return formatter.format(getCalendarByTimeZone(null).getTime());
    }

    public static String[] nowOfCalendarTimeZone(String timezone) {
        Calendar cal = getCalendarByTimeZone(timezone);
        // Fields are not zero-padded: month 3 day 5 gives yyyy-3-5, and a time of 9:05:02 comes
        // out as 9:5:2.
        String date = cal.get(Calendar.YEAR) + "-"
                + (cal.get(Calendar.MONTH) + 1) + "-"
                + cal.get(Calendar.DAY_OF_MONTH);
        String time = cal.get(Calendar.HOUR_OF_DAY) + ":"
                + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
        return new String[]{date, time};
    }

    public static String date2TimeStamp(String date_str, String format) {
        String sTime;
        try {
            // Parses in the device default zone and divides the epoch milliseconds by 1000,
            // dropping the remainder to give whole seconds. Any exception, including an
            // unparseable string, yields an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            sTime = String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            sTime = "";
            e.printStackTrace();
        }
        return sTime;
    }

    public static String getLocalDateTime(String pattern) {
        // getInstance returns a default-locale DateFormat, which is cast to SimpleDateFormat here.
        // applyPattern then replaces its pattern, so only the locale's symbols are kept from the
        // default.
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getInstance();
        formatter.applyPattern(pattern);
        return formatter.format(getCalendarByTimeZone(null).getTime());
    }

    public static int dayForWeek(String pTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
        Calendar c = Calendar.getInstance();
        int dayForWeek = 0;
        try {
            c.setTime(format.parse(pTime));
            // Converts Calendar's Sunday = 1 to Saturday = 7 into Monday = 1 to Sunday = 7, so
            // Sunday gives 7 and Tuesday (3) gives 2. A string not in yyyy-MM-dd HH:mm:ss form
            // leaves the result at 0.
            if (c.get(Calendar.DAY_OF_WEEK) == 1) {
                dayForWeek = 7;
            } else {
                dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dayForWeek;
    }

    /** 
     * 将日期格式由”old“转换为"new"
     * @param SourceDate 需要转换的日期
     * @param oldFormat 需要转换的日期的参数
     * @param newFormat 希望转换得到的新日期的格式串
     * @return 按照newFormat参数转换得到日期
     */  
    public static String reformatDate(String SourceDate,String oldFormat,String newFormat)  {
        Date date;
        String dateString = "";
        // Both formats use Locale.CHINA for month and day names. A ParseException leaves the
        // result as an empty string.
        SimpleDateFormat sdf1 = new SimpleDateFormat(oldFormat,Locale.CHINA);
        SimpleDateFormat sdf2= new SimpleDateFormat(newFormat,Locale.CHINA);
        try {
            date = sdf1.parse(SourceDate);
            dateString = sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;  
    }

}
