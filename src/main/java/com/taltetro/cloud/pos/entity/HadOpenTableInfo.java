/*
 * Summary of an opened table: name, bill number, opening time, seat capacity, guest count, dish
 * count (a double, so it can be fractional) and amount.
 */
package com.taltetro.cloud.pos.entity;

/**
 * 已开台桌台的信息
 */
public class HadOpenTableInfo {
    public String tableName;
    public String billNo = "";
    public String openDate = "";
    public int capcityNum = 0;
    public int custNum = 0;
    public double foodNum = 0;
    public double saleMoney = 0;
}
