/*
 * Shows three cyclic wheels side by side for year, month and day, each filled from today's date,
 * and reports the chosen values to one OnChangeListener. init builds one DateObject list per
 * wheel, wraps it in a StringWheelAdapter and attaches a per-wheel change listener. Every wheel
 * change sets a field on the shared calendar and then calls change(), which reads the current item
 * of all three wheels back from the lists. Both constructors need an Activity as context, because
 * init casts it to reach the display.
 */
package com.taltetro.cloud.pos.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

import widget.DateObject;
import widget.OnWheelChangedListener;
import widget.StringWheelAdapter;
import widget.TimeWheelView;

public class DatePicker extends LinearLayout {


    /**
     * Taken once at construction, so init starts every list from the date when the view is built;
     * the wheel listeners later set its fields, but the reported values come from the lists, not
     * from it.
     */
    private Calendar calendar = Calendar.getInstance();
    private TimeWheelView newYears;
    private TimeWheelView newMonths;
    private TimeWheelView newDays;
    private DateObject dateObject;
    private ArrayList<DateObject> yearsList;
    private ArrayList<DateObject> monthList;
    private ArrayList<DateObject> dateList;


    private int width;

    /**
     * Right margin in px after the year and month wheels; the day wheel has none.
     */
    private final int MARGIN_RIGHT = 10;

    /**
     * A width of zero or less makes init fall back to the display width.
     */
    public DatePicker(Context context, int width) {
        super(context);
        this.width = width;
        init(context);

    }

    /**
     * The listener fields further down are assigned by field initializers, which run before any
     * constructor body, so they are already set when init attaches them.
     */
    private void init(Context context) {
        // A context that is not an Activity makes this cast throw ClassCastException.
        WindowManager wm = ((Activity) context).getWindowManager();
        // Each wheel gets a quarter of the width given to the constructor, or, when none is given,
        // of the display width less 50 px, e.g. a 1080 px display gives
        // (1080 - 50) / 4 = 257 px per wheel.
        int width = this.width > 0 ? this.width : wm.getDefaultDisplay().getWidth() - 50;

        // Calendar.MONTH is zero-based, which is why the month below adds 1, e.g. May is 4 and
        // becomes 5.
        int year = calendar.get(Calendar.YEAR);
        //今天所在月份
        int month = calendar.get(Calendar.MONTH) + 1;
        //今天几号
        int day = calendar.get(Calendar.DATE);

        //初始化三个日期数组
        dateList = new ArrayList<DateObject>();
        monthList = new ArrayList<DateObject>();
        yearsList = new ArrayList<DateObject>();

        //月份：装入本月和后面11个月
        //1 表示月份
        int i;
        for (i = 0; i < 12; i++) {
            // The values are month + i and this loop does not wrap them past 12, e.g. in May they
            // are 5 through 16.
            dateObject = new DateObject(month + i, -1, 1);
            monthList.add(dateObject);
        }


        //装入天数：今天和今天之后的30天
        for (i = 0; i < 31; i++) {
            // Likewise day + i without wrapping, e.g. on the 20th the values run from 20 to 50;
            // the month argument is -1.
            dateObject = new DateObject(-1, day + i, 0);
            dateList.add(dateObject);
        }


        //年份：今年和之后的48年
        for (i = 0; i < 49; i++) {
            // Uses the two-argument DateObject constructor, giving year through year + 48.
            dateObject = new DateObject(year + i, 1);
            yearsList.add(dateObject);
        }


        //初始化年份
        newYears = new TimeWheelView(context);
        // Each wheel gets a quarter of the computed width, so with the two 10 px margins the row
        // takes three quarters of it plus 20 px.
        LayoutParams newYears_param = new LayoutParams(width/4, LayoutParams.WRAP_CONTENT);
        newYears_param.setMargins(0,0,MARGIN_RIGHT,0);
        newYears.setLayoutParams(newYears_param);
        // The counts 49 and 31 on these adapters match the loop counts above; change() indexes the
        // lists by wheel position, so each count and its list must stay in step.
        newYears.setAdapter(new StringWheelAdapter(yearsList, 49));
        newYears.setVisibleItems(3);
        newYears.setCyclic(true);
        newYears.addChangingListener(onyearsChangedListener);
        addView(newYears);

        //初始化月份
        newMonths = new TimeWheelView(context);
        LayoutParams newDays_param = new LayoutParams(width/4, LayoutParams.WRAP_CONTENT);
        newDays_param.setMargins(0,0,MARGIN_RIGHT,0);
        newMonths.setLayoutParams(newDays_param);
        // 12 here matches the 12 months put into monthList.
        newMonths.setAdapter(new StringWheelAdapter(monthList, 12));
        newMonths.setVisibleItems(3);
        newMonths.setCyclic(true);
        newMonths.addChangingListener(onMonthChangedListener);
        addView(newMonths);

        //初始化日期
        newDays = new TimeWheelView(context);
        newDays.setLayoutParams(new LayoutParams(width/4, LayoutParams.WRAP_CONTENT));
        newDays.setAdapter(new StringWheelAdapter(dateList, 31));
        newDays.setVisibleItems(3);
        newDays.setCyclic(true);
        newDays.addChangingListener(onDaysChangedListener);
        addView(newDays);
    }

    //日期改变监听
    private OnWheelChangedListener onDaysChangedListener = new OnWheelChangedListener() {
        // newValue is the wheel position, so DAY_OF_MONTH is set to position + 1, e.g. position 0
        // gives 1.
        public void onChanged(TimeWheelView wheel, int oldValue, int newValue) {
            //设置日期是几号
            calendar.set(Calendar.DAY_OF_MONTH, newValue + 1);
            change();
        }

    };

    //月份改变监听
    private OnWheelChangedListener onMonthChangedListener = new OnWheelChangedListener() {
        public void onChanged(TimeWheelView wheel, int oldValue, int newValue) {
            //设置月份
            calendar.set(Calendar.MONTH, newValue);
            change();
        }

    };

    //年份改变监听
    private OnWheelChangedListener onyearsChangedListener = new OnWheelChangedListener() {
        public void onChanged(TimeWheelView wheel, int oldValue, int newValue) {
            //设置年份
            calendar.set(Calendar.YEAR, newValue);
            change();
        }


    };
    /**
     * Null until setOnChangeListener is called; until then change() does nothing.
     */
    private OnChangeListener onChangeListener;


    /**
     * width stays 0 on this path, so init sizes the wheels from the display width.
     */
    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Each value comes from its own wheel's list at that wheel's current position, e.g. the year
     * wheel at position 2 reports year + 2; the day is not matched against the chosen month.
     */
    private void change() {
        if (onChangeListener != null) {
            onChangeListener.onChange(yearsList.get(newYears.getCurrentItem()).getYear(),
                    monthList.get(newMonths.getCurrentItem()).getMonth(),
                    dateList.get(newDays.getCurrentItem()).getDay());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnChangeListener {
        void onChange(int year, int month, int day);
    }

}
