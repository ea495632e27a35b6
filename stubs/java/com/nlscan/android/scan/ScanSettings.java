/*
 * Stand-in for the nlscan scanner's setting constants (output modes and trigger keys).
 */
package com.nlscan.android.scan;

public final class ScanSettings {

    private ScanSettings() {
    }

    public static final class Global {
        public static final int VALUE_OUT_PUT_MODE_EMULATE_KEY = 1;
        public static final int VALUE_OUT_PUT_MODE_BROADCAST = 2;
        public static final int VALUE_OUT_PUT_MODE_FILLING = 3;

        public static final int TRIGGER_MODE_MAIN = 0;
        public static final int TRIGGER_MODE_LEFT = 1;
        public static final int TRIGGER_MODE_RIGHT = 2;

        private Global() {
        }
    }
}
