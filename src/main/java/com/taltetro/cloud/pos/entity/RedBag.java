/*
 * Coupon entry; it is Serializable, and amount is a whole int.
 */
package com.taltetro.cloud.pos.entity;

import java.io.Serializable;

public class RedBag implements Serializable {
    public String id; //红包优惠券类别Id
    public String name; //名称
    public String date; //截止日期
    public Boolean isChoose=false;//是否选中
    public int amount; //金额
}
