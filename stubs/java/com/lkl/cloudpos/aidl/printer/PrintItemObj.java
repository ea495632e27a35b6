/*
 * Stand-in for one line handed to the Lakala printer: its text.
 */
package com.lkl.cloudpos.aidl.printer;

public class PrintItemObj {

    private String text;

    public PrintItemObj(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
