/*
 * Flavor entry with price, original price and key. The constructor sets the strings to "" so they
 * are never null; SortNo starts at 0.
 */
package com.taltetro.cloud.pos.entity;

public class FlavorTemp {
    public long Id;
    public String Name;
    public double Price;
    public double OriginalPrice;
    public int SortNo;
    public String Key;

    public FlavorTemp() {
        Id = 0;
        Name = "";
        Price = 0;
        OriginalPrice = 0;
        Key = "";
    }


}
