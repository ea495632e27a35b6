/*
 * Converts density-independent pixels to pixels by handing the work to ExtFunc.dip2px.
 */
package com.taltetro.cloud.pos.util;

import android.content.Context;

/**
 * 界面尺寸换算。
 */
public class UIUtils {

    /**
     * dp 转像素。
     */
    public static int dipToPx(Context context, float dp) {
        return ExtFunc.dip2px(context, dp);
    }
}
