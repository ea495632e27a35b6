/*
 * Feedback message row; the strings start empty and both flags start false, none of them null.
 */
package com.taltetro.cloud.pos.entity;

public class TipsDetail {
    public String ImgUrl = "";
    public String time = "";
    public String content = "";
    public Boolean isPic = false;
    public Boolean isCustom = false;
}
