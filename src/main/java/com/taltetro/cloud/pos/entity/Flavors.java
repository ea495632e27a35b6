/*
 * Flavor or cooking-style option with a price and a selection flag. FlavorsUtils copies it through
 * clone.
 */
package com.taltetro.cloud.pos.entity;

/**
 * 口味做法
 */
public class Flavors implements Cloneable {

    public long Id = 0;
    public long TenantId = 0;
    public String Name;
    public double price;
    public boolean Selected = false;

    @Override
    public Flavors clone() {
        // This is a shallow field copy; null is returned only if cloning is refused, which
        // Cloneable prevents here.
        Flavors o = null;
        try {
            o = (Flavors) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println(e.toString());
        }
        return o;
    }

}
