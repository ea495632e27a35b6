/*
 * Feedback request carrying a type, contact, title and phone, plus one detail that holds the
 * content.
 */
package com.taltetro.cloud.pos.entity;

//反馈实体
public class SuggestRequest {
    public byte SuggestType;
    public String Contacts;
    public String Title;
    public String Phone;
    public SuggestDetailRequest detail;

    /**
     * Non-static inner class, so each detail needs an enclosing SuggestRequest to be created.
     */
    protected class SuggestDetailRequest {
        public byte ContentType;
        public String Content;
    }

}
