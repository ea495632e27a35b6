/*
 * Stand-in for the terminal SDK's print context (the printer's own settings; only the default).
 */
package com.newland.mtype.module.common.printer;

public class PrintContext {
    private static final PrintContext DEFAULT = new PrintContext();

    public static PrintContext defaultContext() {
        return DEFAULT;
    }
}
