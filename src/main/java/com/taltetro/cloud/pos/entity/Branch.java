/*
 * Serializable record for a branch: name, string Id, time text, and a years count that defaults to
 * 0.
 */
package com.taltetro.cloud.pos.entity;

import java.io.Serializable;

/**
 * 分店
 *
 */
@SuppressWarnings("serial")
public class Branch implements Serializable{

    public String time;
    public String name;
    public String Id;
    public int years = 0;

}
