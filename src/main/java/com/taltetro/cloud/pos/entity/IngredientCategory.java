/*
 * Add-on category record holding its own row view, its name text view and a selection flag
 * alongside Id and name.
 */
package com.taltetro.cloud.pos.entity;

import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 加料分类实体bean
 *
 */
public class IngredientCategory {
    public long Id;
    public String Name;
    public RelativeLayout rlObject = null;
    public TextView tvCategoryName = null;
    public boolean Selected = false;
}
