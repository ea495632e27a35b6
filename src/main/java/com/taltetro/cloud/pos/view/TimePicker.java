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

/**
 * Two cyclic wheels for hour and minute sit side by side, like DatePicker's; each list starts at
 * the current hour and minute, and every wheel movement reports both values through
 * OnChangeListener.
 */
public class TimePicker extends LinearLayout {

    private Calendar calendar = Calendar.getInstance();
    private TimeWheelView newHours;
    private TimeWheelView newMinutes;
    private ArrayList<DateObject> hourList;
    private ArrayList<DateObject> minuteList;

    private final int MARGIN_RIGHT = 10;

    private OnChangeListener onChangeListener;

    /**
     * Like DatePicker, the context must be an Activity.
     */
    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        WindowManager wm = ((Activity) context).getWindowManager();
        // DatePicker's three wheels take a quarter of the width each; the two wheels here share
        // the last quarter.
        int width = wm.getDefaultDisplay().getWidth() - 50;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        //小时：从现在起的24个小时
        hourList = new ArrayList<DateObject>();
        for (int i = 0; i < 24; i++) {
            hourList.add(new DateObject((hour + i) % 24, "时"));
        }
        //分钟：从现在起的60分钟
        minuteList = new ArrayList<DateObject>();
        for (int i = 0; i < 60; i++) {
            minuteList.add(new DateObject((minute + i) % 60, "分"));
        }

        //初始化小时
        newHours = new TimeWheelView(context);
        LayoutParams newHours_param = new LayoutParams(width / 8, LayoutParams.WRAP_CONTENT);
        newHours_param.setMargins(0, 0, MARGIN_RIGHT, 0);
        newHours.setLayoutParams(newHours_param);
        newHours.setAdapter(new StringWheelAdapter(hourList, 24));
        newHours.setVisibleItems(3);
        newHours.setCyclic(true);
        newHours.addChangingListener(onChangedListener);
        addView(newHours);

        //初始化分钟
        newMinutes = new TimeWheelView(context);
        newMinutes.setLayoutParams(new LayoutParams(width / 8, LayoutParams.WRAP_CONTENT));
        newMinutes.setAdapter(new StringWheelAdapter(minuteList, 60));
        newMinutes.setVisibleItems(3);
        newMinutes.setCyclic(true);
        newMinutes.addChangingListener(onChangedListener);
        addView(newMinutes);
    }

    //时间改变监听
    private OnWheelChangedListener onChangedListener = new OnWheelChangedListener() {
        public void onChanged(TimeWheelView wheel, int oldValue, int newValue) {
            if (onChangeListener != null) {
                onChangeListener.onChange(hourList.get(newHours.getCurrentItem()).getValue(),
                        minuteList.get(newMinutes.getCurrentItem()).getValue());
            }
        }
    };

    /**
     * Passing null turns callbacks off.
     */
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Gets the hour (0-23) and minute (0-59) currently under the wheels.
     */
    public interface OnChangeListener {
        void onChange(int hour, int minute);
    }
}
