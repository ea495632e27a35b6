/*
 * Totals for one named entry: sale, recharge, return and overall amounts as text, each paired with
 * an int count.
 */
package com.taltetro.cloud.pos.entity;

public class CheckMoneyData {
    public String name;
    public String SaleMoney;
    public String ChargeMoney;
    public String ReturnMoney;
    public String AllMoney;
    public int SaleNum;
    public int ChargeNum;
    public int ReturnNum;
    public int AllNum;
}
