/*
 * Dims a touched view while it is pressed and restores it when the touch ends. It does this by
 * putting a DST_IN colour filter with alpha 160 on the view's background and clearing it again
 * afterwards. onTouch picks a helper by the view's runtime type. The ImageButton helper also dims
 * the foreground image, and the Button helper also fades the text colour. The three colour fields
 * are instance state used only by the Button path, so one listener tracks the saved text colours
 * of one press at a time.
 */
package com.taltetro.cloud.pos.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

//实现渐淡渐出效果的触屏类
public class AlphaTouch implements View.OnTouchListener {
    /**
     * Alpha applied on press, from 0 to 255. With DST_IN the drawn pixels keep alpha/255 of their
     * opacity, so 160 leaves about 63 percent (160/255).
     */
    private int alpha =160; // 颜色透明度255为不透明 0为全透明
    /**
     * True while no Button press is in progress. It gates the capture of the text colours, so a
     * later event of the same press does not read back the already faded colour.
     */
    private boolean flg_color=true;
    /**
     * Default text colour captured at the start of a press. Only its red, green and blue parts are
     * reused for the faded colour.
     */
    private int tx_color;	//颜色
    /**
     * Full colour list captured together with tx_color and set back when the press ends.
     */
    private ColorStateList tx_colors;	//原始颜色列表
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The order of the checks matters. Button is a TextView, ImageButton is an ImageView and
        // RelativeLayout is a ViewGroup, so testing the wider types first would send these views
        // to the wrong helper. A view that matches none of the types is left unchanged.
        if (v instanceof Button) {
            this.isButton((Button) v, event);
        } else if (v instanceof ImageButton) {
            this.isImageButton((ImageButton) v, event);
        } else if (v instanceof ImageView) {
            this.isImageView((ImageView) v, event);
        } else if (v instanceof TextView) {
            this.isTextView((TextView) v, event);
        }else if(v instanceof RelativeLayout){
            this.isRelativeLayout((RelativeLayout) v, event);
        }else if(v instanceof ViewGroup){
            this.isLayout((ViewGroup) v, event);
        }
        // Helper results are ignored and false is always returned. The listener therefore never
        // consumes the event, and the view still gets its own press and click handling.
        return false;
    }

    /**
     * Returns true when the view has a background. Without a background nothing is changed and
     * false is returned.
     */
    private boolean isRelativeLayout(RelativeLayout tv, MotionEvent event){
        boolean isCanNext=false;
        Drawable drawable = tv.getBackground();// 具体思路就是通过更改背景的透明度来达到焦点变化，以表现渐出渐隐的效果
        if (drawable != null) {
            try {
                // mutate() gives the drawable its own state, so the colour filter does not show on
                // other views whose backgrounds come from the same resource. Any exception here is
                // ignored and the filter is applied anyway.
                drawable.mutate();
            } catch (Exception e) {

            } // 把背景深拷贝，使之没有引用改变
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 按下是刷新
                    // DST_IN keeps the background's own colours and scales only their alpha by the
                    // filter colour's alpha; the black channels play no part.
                    drawable.setColorFilter(Color.argb(alpha, 0, 0, 0),
                            PorterDuff.Mode.DST_IN);
                    tv.setBackgroundDrawable(drawable);
                    break;
                case MotionEvent.ACTION_CANCEL://取消
                case MotionEvent.ACTION_OUTSIDE://焦点不再放这个按钮上时也需要还原
                case MotionEvent.ACTION_UP:// 抬起时刷新
                    // Cancel, outside and up all undo the press. Other actions, such as
                    // ACTION_MOVE, match no case and keep the current state.
                    drawable.clearColorFilter();
                    tv.setBackgroundDrawable(drawable);
                    break;
            }
            isCanNext = true;
        }
        return isCanNext;
    }

    /**
     * Used for any ViewGroup other than RelativeLayout. The steps match isRelativeLayout, dimming
     * only the background.
     */
    private boolean isLayout(ViewGroup tv, MotionEvent event){
        boolean isCanNext=false;
        Drawable drawable = tv.getBackground();// 具体思路就是通过更改背景的透明度来达到焦点变化，以表现渐出渐隐的效果
        if (drawable != null) {
            try {
                drawable.mutate();
            } catch (Exception e) {

            } // 把背景深拷贝，使之没有引用改变
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 按下是刷新
                    drawable.setColorFilter(Color.argb(alpha, 0, 0, 0),
                            PorterDuff.Mode.DST_IN);
                    tv.setBackgroundDrawable(drawable);
                    break;
                case MotionEvent.ACTION_CANCEL://取消
                case MotionEvent.ACTION_OUTSIDE://焦点不再放这个按钮上时也需要还原
                case MotionEvent.ACTION_UP:// 抬起时刷新
                    drawable.clearColorFilter();
                    tv.setBackgroundDrawable(drawable);
                    break;
            }
            isCanNext = true;
        }
        return isCanNext;
    }

    // 针对TxtView的
    private boolean isTextView(TextView tv, MotionEvent event) {
        // Only the background fades here; the text colour stays as it is. Unlike the other
        // helpers, an exception from mutate() is not caught here and leaves onTouch.
        boolean isCanNext = false;
        Drawable drawable = tv.getBackground();// 具体思路就是通过更改背景的透明度来达到焦点变化，以表现渐出渐隐的效果
        if (drawable != null) {
            if (drawable != null) {
                drawable.mutate(); // 把背景深拷贝，使之没有引用改变
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 按下是刷新
                    if (drawable != null) {
                        drawable.setColorFilter(Color.argb(alpha, 0, 0, 0),
                                PorterDuff.Mode.DST_IN);
                        tv.setBackgroundDrawable(drawable);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL://取消
                case MotionEvent.ACTION_OUTSIDE://焦点不再放这个按钮上时也需要还原
                case MotionEvent.ACTION_UP:// 抬起时刷新
                    if (drawable != null) {
                        drawable.clearColorFilter();
                        tv.setBackgroundDrawable(drawable);
                    }
                    break;
            }
            isCanNext = true;
        }

        return isCanNext;
    }

    // 针对ImageView的
    private boolean isImageView(ImageView iv, MotionEvent event) {
        // Only the background is dimmed; the image set through setImageDrawable keeps its look.
        boolean isCanNext = false;
        Drawable drawable = iv.getBackground(); // 具体思路就是通过更改背景的透明度来达到焦点变化的效果
        if (drawable != null) {
            try {
                drawable.mutate();
            } catch (Exception e) {

            } // 把背景深拷贝，使之没有引用改变
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 按下是刷新
                    drawable.setColorFilter(Color.argb(alpha, 0, 0, 0),
                            PorterDuff.Mode.DST_IN);
                    iv.setBackgroundDrawable(drawable);
                    break;
                case MotionEvent.ACTION_CANCEL://取消
                case MotionEvent.ACTION_OUTSIDE://焦点不再放这个按钮上时也需要还原
                case MotionEvent.ACTION_UP:// 抬起时刷新
                    drawable.clearColorFilter();
                    iv.setBackgroundDrawable(drawable);
                    break;
            }

            isCanNext = true;
        }
        return isCanNext;
    }

    // 针对ImageButton的
    private boolean isImageButton(ImageButton ib, MotionEvent event) {
        // Both the background and the foreground image must be present. If either is null, nothing
        // is changed and false is returned.
        boolean isCanNext = false;
        Drawable drawable = ib.getBackground();
        Drawable drawable_top = ib.getDrawable();// 具体思路就是通过更改背景和上面的ImageButton的透明度来达到焦点变化，以表现渐出渐隐的效果
        if (drawable != null && drawable_top != null) {
            try {
                drawable.mutate();
                drawable_top.mutate();
            } catch (Exception e) {

            } // 把背景深拷贝，使之没有引用改变
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 按下是刷新
                    drawable.setColorFilter(Color.argb(alpha, 0, 0, 0),
                            PorterDuff.Mode.DST_IN);
                    ib.setBackgroundDrawable(drawable);

                    // The foreground image gets the same filter, so the icon fades together with
                    // its background.
                    drawable_top.setColorFilter(Color.argb(alpha, 0, 0, 0),
                            PorterDuff.Mode.DST_IN);
                    ib.setImageDrawable(drawable_top);
                    break;
                case MotionEvent.ACTION_CANCEL://取消
                case MotionEvent.ACTION_OUTSIDE://焦点不再放这个按钮上时也需要还原
                case MotionEvent.ACTION_UP:// 抬起时刷新
                    drawable.clearColorFilter();
                    ib.setBackgroundDrawable(drawable);

                    drawable_top.clearColorFilter();
                    ib.setImageDrawable(drawable_top);
                    break;
            }
            isCanNext = true;
        }
        return isCanNext;
    }

    // 针对Button的
    private boolean isButton(Button bt, MotionEvent event) {
        // The text colour fades only for a Button that has a background, since everything happens
        // inside the null check below.
        boolean isCanNext = false;
        Drawable drawable = bt.getBackground(); // 具体思路就是通过更改背景的透明度来达到焦点变化，以表现渐出渐隐的效果
        if (drawable != null) {
            // Captures colours only when no press is in progress. While flg_color is false, the
            // colours saved at the press's first event are kept.
            if(flg_color){
                // getDefaultColor() takes only the default entry of the colour list, used for the
                // pressed colour; the whole list is kept and set back on release so per-state
                // text colours are preserved.
                tx_colors = bt.getTextColors();
                tx_color = tx_colors.getDefaultColor();	 //获取原始颜色
            }
            try {
                drawable.mutate(); // 把背景深拷贝，使之没有引用改变
            } catch (Exception e) {

            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 按下是刷新
                    drawable.setColorFilter(Color.argb(alpha, 0, 0, 0),
                            PorterDuff.Mode.DST_IN);
                    bt.setBackgroundDrawable(drawable);
                    // Same RGB as the saved default colour with the alpha replaced by 160. For
                    // example, 0xFF336699 becomes 0xA0336699.
                    bt.setTextColor(Color.argb(alpha, Color.red(tx_color), Color.green(tx_color),
                            Color.blue(tx_color)));
                    flg_color=false;
                    break;
                case MotionEvent.ACTION_CANCEL://取消
                case MotionEvent.ACTION_OUTSIDE://焦点不再放这个按钮上时也需要还原
                case MotionEvent.ACTION_UP:// 抬起时刷新
                    drawable.clearColorFilter();
                    bt.setBackgroundDrawable(drawable);
                    // Restores the whole saved list, then sets flg_color back to true so the next
                    // press captures fresh colours.
                    bt.setTextColor(tx_colors);
                    flg_color=true;
                    break;

            }
            isCanNext = true;
        }
        return isCanNext;
    }

}
