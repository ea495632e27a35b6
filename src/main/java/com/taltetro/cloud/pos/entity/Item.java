package com.taltetro.cloud.pos.entity;

// 菜品信息表
public class Item {

    /**
     * ItemType is compared against these string codes, not ints. A new Item starts as
     * ItemTypeNormal.
     */
    public static final String ItemTypeNormal = "0";// 普通
    public static final String ItemTypePackage = "1";// 套餐

    public long TenantId; // 租户Id
    public long Id; // 商品ID
    public String HexItemId;// 商品ID，服务器ID
    public String ItemCode; // 商品条码
    public String ItemName; // 商品名字
    public String Mnemonic;// 商品助记符
    public double SalePrice = 0;// 销售价格
    public String ItemType = ItemTypeNormal; // 0=普通 1=套餐
    public String Description = null;// 描述
    public String Weighted = "N";// 否
    public int SortNo;// 排序号
    public String LabelPrintOpened = "N";// 否
    public int Status = 1;// 状态
    public String printNo;//厨显打印编号
    public long CategoryId;// 商品种类ID
    public String pic;// 图片



    public String isDiscounted;
}
