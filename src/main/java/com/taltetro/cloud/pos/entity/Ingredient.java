/*
 * Add-on ingredient with category, unit price, quantity, amount and a selection flag.
 */
package com.taltetro.cloud.pos.entity;

/**
 * 加料数据实体
 *
 */
public class Ingredient {
    public long Id;
    public long CategoryId;
    public String Name;
    /**
     * Unlike the primitive Qty and Money, this boxed price can be null, and unboxing it then
     * throws.
     */
    public Double Price;//加料单价
    public int SortNo;
    public double Qty;//数量
    public boolean isSelected = false;
    public double Money;

    @Override
    public String toString() {
        // isSelected is left out of this text.
        return "Ingredient{" +
                "Id=" + Id +
                ", CategoryId=" + CategoryId +
                ", Name='" + Name + '\'' +
                ", Price=" + Price +
                ", SortNo=" + SortNo +
                ", Qty=" + Qty +
                ", Money=" + Money +
                '}';
    }
}
