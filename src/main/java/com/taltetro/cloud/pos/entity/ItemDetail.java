package com.taltetro.cloud.pos.entity;

/**
 * One detail row of an item. Every field defaults to 0.
 */
public class ItemDetail {

    // 关联菜品信息列表对应流水
    public long Id=0L; // 关联商品流水号，充当主键
    public long ItemId = 0L;// 商品流水
    public long DetailItemId = 0L;// 菜品ID
    public double Qty=0;//数量
    public int SortNo=0;// 排序号

}
