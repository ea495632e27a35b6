/*
 * Product category record that also keeps references to its own row views (container, name text,
 * divider line) and a selection flag, so category data and the widgets showing it move together.
 */
package com.taltetro.cloud.pos.entity;

import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 分类
 */
public class Category {
    public long Id = 0;
    public long TenantId = 0;
    public String Name;
    public int Type;

    public RelativeLayout rlObject = null;
    public TextView tvCategoryName = null;
    public TextView tvDivideLine = null;
    public boolean Selected = false;
    public int SortNo = 0;

}
