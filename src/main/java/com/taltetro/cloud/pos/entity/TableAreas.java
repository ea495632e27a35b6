package com.taltetro.cloud.pos.entity;

import android.widget.TextView;

public class TableAreas {

    public long Id; //区域的ID
    public long TenantId; //租戶ID
    public long BranchId;//店ID
    public String Name; // 区域名称
    public boolean Select = false; //區域選中
    /**
     * Holds a view reference, so this entity keeps that TextView reachable for as long as the
     * entity is.
     */
    public TextView tvName = null; //區域名稱view

}
