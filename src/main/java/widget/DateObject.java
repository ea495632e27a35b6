package widget;

import java.util.Calendar;

/**
 * One entry of a picker wheel: a year, a month, a day or a plain value, with the text the wheel
 * shows for it. Months and days given past their end wrap round, so "today + i" can be passed as
 * it is.
 */
public class DateObject {

    private int year;
    private int month;
    private int day;
    private int value;
    private String listItem;

    /**
     * A year entry, e.g. "2025年".
     */
    public DateObject(int year, int flag) {
        this.year = year;
        this.listItem = year + "年";
    }

    /**
     * kind 1: a month entry (day -1), month 13 is January; kind 0: a day entry (month -1), counted
     * on from the 1st of the current month, so day 32 of a 31-day month is the 1st of the next.
     */
    public DateObject(int month, int day, int kind) {
        if (kind == 1) {
            this.month = (month - 1) % 12 + 1;
            this.listItem = this.month + "月";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, day - 1);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.listItem = this.day + "日";
        }
    }

    /**
     * A plain entry (no wrapping) shown as the value followed by unit, e.g. DateObject(9, "时")
     * shows "9时".
     */
    public DateObject(int value, String unit) {
        this.value = value;
        this.listItem = value + unit;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getValue() {
        return value;
    }

    /**
     * The text the wheel shows for this entry.
     */
    public String getListItem() {
        return listItem;
    }
}
