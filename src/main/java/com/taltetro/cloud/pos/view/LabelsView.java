/*
 * Lays out one TextView label per text in rows that wrap. setLabels rebuilds the children.
 * onMeasure walks them once to work out where lines break and how big the group is. onLayout makes
 * the same walk to place each child from its measured size, so it relies on a measure pass having
 * run first. Both passes share wordMargin and lineMargin, each 8 dp. Each label keeps its list
 * index as its tag, and every click goes through this view's onClick to the one registered
 * listener.
 */
package com.taltetro.cloud.pos.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltetro.cloud.pos.util.ExtFunc;

import java.util.ArrayList;

/**
 * Shows texts as clickable labels, left to right, starting a new line where a label no longer
 * fits; a click reports the label, its text and its position.
 */
public class LabelsView extends ViewGroup implements View.OnClickListener {

    private Context mContext;
    private OnLabelClickListener mLabelClickListener;
    private int wordMargin;
    private int lineMargin;

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        wordMargin = ExtFunc.dip2px(mContext, 8);
        lineMargin = ExtFunc.dip2px(mContext, 8);
    }

    /**
     * Replaces the labels by one for each text; null or an empty list leaves none. The texts are
     * copied, so the caller may change its list afterwards.
     */
    public void setLabels(ArrayList<String> labels) {
        // Clearing first means a repeated call replaces the labels instead of adding to them, and
        // positions start again at 0.
        removeAllViews();
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                addLabel(labels.get(i), i);
            }
        }
    }

    private void addLabel(String text, int position) {
        TextView label = new TextView(mContext);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(0xFF333333);
        label.setPadding(ExtFunc.dip2px(mContext, 12), ExtFunc.dip2px(mContext, 6),
                ExtFunc.dip2px(mContext, 12), ExtFunc.dip2px(mContext, 6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFF5F5F5);
        background.setStroke(1, 0xFFDDDDDD);
        background.setCornerRadius(ExtFunc.dip2px(mContext, 4));
        label.setBackgroundDrawable(background);
        // The tag is the index in the list passed to setLabels; onClick casts it back to Integer.
        label.setTag(position);
        label.setOnClickListener(this);
        addView(label);
    }

    public void setOnLabelClickListener(OnLabelClickListener l) {
        mLabelClickListener = l;
    }

    @Override
    public void onClick(View v) {
        if (mLabelClickListener != null) {
            // Expects each child to be a TextView with an Integer tag, as addLabel builds them.
            mLabelClickListener.onLabelClick(v, ((TextView) v).getText().toString(), (Integer) v.getTag());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every label stays on one line; otherwise
        // the usable width leaves out the horizontal padding.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int contentWidth = 0;
        int contentHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // measureChild takes this view's padding off the parent specs, so each label gets its
            // wrap-content size.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            if (lineWidth > 0 && lineWidth + wordMargin + childWidth > maxLineWidth) {
                // new line
                contentWidth = Math.max(contentWidth, lineWidth);
                contentHeight += lineHeight + lineMargin;
                lineWidth = 0;
                lineHeight = 0;
            }
            // The word margin goes only between labels, never before the first label of a line.
            lineWidth += (lineWidth > 0 ? wordMargin : 0) + childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last line is never closed inside the loop, so it is added here; with no children
        // both stay 0 and only the padding is left.
        contentWidth = Math.max(contentWidth, lineWidth);
        contentHeight += lineHeight;

        // resolveSize uses the content size under AT_MOST up to the limit, and the given size
        // under EXACTLY.
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        // Right edge of the content area, in this view's own coordinates.
        int right = r - l - getPaddingRight();
        int lineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same break rule as onMeasure: x already includes the margin after the previous
            // label, so x + childWidth matches lineWidth + wordMargin + childWidth there. The two
            // tests must stay in step, or the measured height will not match where the labels are
            // placed.
            if (x > getPaddingLeft() && x + childWidth > right) {
                x = getPaddingLeft();
                y += lineHeight + lineMargin;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            // The margin is added after every label, even the last one on a line; the break test
            // above allows for it.
            x += childWidth + wordMargin;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    /**
     * Told which label was clicked: the label view, its text and its position in the list given
     * to setLabels.
     */
    public interface OnLabelClickListener {
        void onLabelClick(View label, String labelText, int position);
    }
}
