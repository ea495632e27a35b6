/*
 * Feedback list entry made of strings and a boxed isCheck that starts null.
 */
package com.taltetro.cloud.pos.entity;

public class Tips {
    public String type;
    public String time;
    public String name;
    public String branchId;
    public Boolean isCheck;
    public String SuggestType;//反馈类型
}
