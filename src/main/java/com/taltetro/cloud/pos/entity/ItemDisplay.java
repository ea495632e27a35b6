/*
 * Holds one row of the ordering screen: the item's code, name, price, status and whether it is
 * picked.
 */
package com.taltetro.cloud.pos.entity;

import com.taltetro.cloud.pos.enumEntity.EnumItemStatus;

public class ItemDisplay {
    public long ItemId; // 商品ID
    public String ItemCode; // 商品条码
    public String ItemName; // 商品名字
    public double SalePrice = 0;// 销售价格
    public boolean isSelected = false;// 即将点菜界面显示是否被选中
    public EnumItemStatus Status = EnumItemStatus.NORMAL;// 商品状态
    public String ItemBarcode="";// 商品编码
    public String Weighted = "N";// 否
    public String pic;
    public String printNo;

    @Override
    public String toString() {
        return "ItemId:" + ItemId + " ItemCode:" + ItemCode + " ItemName:" + ItemName + " SalePrice:" + SalePrice;
    }

    @Override
    public boolean equals(Object o) {
        boolean val = false;
        if (o instanceof ItemDisplay) {
            ItemDisplay item = (ItemDisplay) o;

            // Equality uses ItemCode alone, so rows with different ItemId but the same code are
            // equal. A null ItemCode on this object throws NullPointerException.
            val = this.ItemCode.equals(item.ItemCode);
        }
        return val;
    }
}
