package com.taltetro.cloud.pos.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import widget.DateObject;
import widget.OnWheelChangedListener;
import widget.StringWheelAdapter;
import widget.TimeWheelView;

/**
 * Date-range picker: a panel that slides in at the bottom of the activity's content with a
 * year/month/day wheel row for the begin date and one for the end date, both starting at today.
 * "确定" hands both dates, as yyyy-MM-dd, to the OnTimeSelectListener and closes the panel;
 * "取消" or a touch outside the panel closes it. The panel is a view over the activity, not a
 * dialog, so the activity closes it on back (isShowing/dismiss).
 */
public class TimePickerView {

    /**
     * What the wheels pick; only whole dates are offered.
     */
    public enum Type {
        YEAR_MONTH_DAY
    }

    private static final int START_YEAR = 2000;
    private static final int END_YEAR = 2100;

    private Context context;
    private ViewGroup decorView;
    private FrameLayout rootView;
    private LinearLayout contentContainer;
    private Animation inAnim;
    private Animation outAnim;
    private boolean isShowing = false;
    private OnTimeSelectListener timeSelectListener;

    private TimeWheelView[] beginWheels;
    private TimeWheelView[] endWheels;
    private ArrayList<DateObject> yearList = new ArrayList<DateObject>();
    private ArrayList<DateObject> monthList = new ArrayList<DateObject>();

    public TimePickerView(Context context, Type type) {
        this.context = context;
        decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        inAnim = AnimationUtils.loadAnimation(context, PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, true));
        outAnim = AnimationUtils.loadAnimation(context, PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, false));

        for (int year = START_YEAR; year <= END_YEAR; year++) {
            yearList.add(new DateObject(year, "年"));
        }
        for (int month = 1; month <= 12; month++) {
            monthList.add(new DateObject(month, "月"));
        }

        rootView = new FrameLayout(context);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(0x60000000);
        // a touch outside the panel closes it
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setBackgroundColor(Color.WHITE);
        contentContainer.setClickable(true);
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // 取消 / 标题 / 确定
        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setBackgroundColor(0xFFF5F5F5);
        TextView tvCancel = newText("取消", 16, 0xFF999999);
        TextView tvTitle = newText("选择日期", 16, 0xFF333333);
        tvTitle.setGravity(Gravity.CENTER);
        TextView tvSubmit = newText("确定", 16, 0xFFFF7700);
        topBar.addView(tvCancel);
        topBar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(tvSubmit);
        contentContainer.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeSelectListener != null) {
                    timeSelectListener.onTimeSelect(getDate(beginWheels), getDate(endWheels));
                }
                dismiss();
            }
        });

        beginWheels = addDateRow("开始日期");
        endWheels = addDateRow("结束日期");
    }

    private TextView newText(String text, int sp, int color) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView.setTextColor(color);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Adds a caption and a row of year, month and day wheels set to today; returns the wheels.
     */
    private TimeWheelView[] addDateRow(String caption) {
        contentContainer.addView(newText(caption, 14, 0xFF666666));
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final TimeWheelView[] wheels = new TimeWheelView[3];
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            wheels[i] = new TimeWheelView(context);
            wheels[i].setVisibleItems(3);
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        wheels[0].setAdapter(new StringWheelAdapter(yearList, yearList.size()));
        wheels[0].setCurrentItem(calendar.get(Calendar.YEAR) - START_YEAR);
        wheels[1].setAdapter(new StringWheelAdapter(monthList, monthList.size()));
        wheels[1].setCyclic(true);
        wheels[1].setCurrentItem(calendar.get(Calendar.MONTH));
        wheels[2].setCyclic(true);
        updateDays(wheels);
        wheels[2].setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        // the number of days follows the year and month chosen
        OnWheelChangedListener monthChangedListener = new OnWheelChangedListener() {
            public void onChanged(TimeWheelView wheel, int oldValue, int newValue) {
                updateDays(wheels);
            }
        };
        wheels[0].addChangingListener(monthChangedListener);
        wheels[1].addChangingListener(monthChangedListener);
        contentContainer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return wheels;
    }

    /**
     * Gives the day wheel the days of the year and month under the other two wheels; a day past
     * the new month's end becomes its last day.
     */
    private void updateDays(TimeWheelView[] wheels) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearList.get(wheels[0].getCurrentItem()).getValue(),
                monthList.get(wheels[1].getCurrentItem()).getValue() - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        ArrayList<DateObject> dayList = new ArrayList<DateObject>();
        for (int day = 1; day <= days; day++) {
            dayList.add(new DateObject(day, "日"));
        }
        int dayIndex = wheels[2].getCurrentItem();
        wheels[2].setAdapter(new StringWheelAdapter(dayList, days));
        wheels[2].setCurrentItem(Math.min(dayIndex, days - 1));
    }

    private String getDate(TimeWheelView[] wheels) {
        return String.format(Locale.CHINA, "%04d-%02d-%02d",
                yearList.get(wheels[0].getCurrentItem()).getValue(),
                monthList.get(wheels[1].getCurrentItem()).getValue(),
                wheels[2].getCurrentItem() + 1);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    public void show() {
        if (isShowing) {
            return;
        }
        isShowing = true;
        decorView.removeCallbacks(removeRunnable);
        if (rootView.getParent() == null) {
            decorView.addView(rootView);
        }
        contentContainer.startAnimation(inAnim);
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Slides the panel out; it leaves the activity when the animation is over.
     */
    public void dismiss() {
        if (!isShowing) {
            return;
        }
        isShowing = false;
        contentContainer.startAnimation(outAnim);
        decorView.postDelayed(removeRunnable, outAnim.getDuration());
    }

    private Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            decorView.removeView(rootView);
        }
    };

    /**
     * Gets the begin and end dates picked, each as yyyy-MM-dd.
     */
    public interface OnTimeSelectListener {
        void onTimeSelect(String beginTime, String endTime);
    }
}
