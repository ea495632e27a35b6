/*
 * Add-on line on an order item: ingredient Id, name, quantity added and price. toString lists all
 * four for logging.
 */
package com.taltetro.cloud.pos.entity;

/**
 * 加料产品
 *
 */
public class IngredientFlow {
    public long Id;
    public String Name;
    public double Qty;//添加加料数量
    public double Price;//加料价格

    @Override
    public String toString() {
        return "IngredientFlow{" +
                "Id=" + Id +
                ", Name='" + Name + '\'' +
                ", Qty=" + Qty +
                ", Price=" + Price +
                '}';
    }
}
