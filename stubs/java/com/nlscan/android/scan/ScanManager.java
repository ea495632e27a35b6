/*
 * Stand-in for the nlscan scanner manager. It scans nothing: it keeps the output mode and which
 * trigger keys are enabled, as it is told. A scan result reaches the app as a broadcast with the
 * action ACTION_SEND_SCAN_RESULT (extras SCAN_BARCODE1, SCAN_BARCODE2, SCAN_STATE), which a test
 * sends itself.
 */
package com.nlscan.android.scan;

public class ScanManager {

    public static final String ACTION_SEND_SCAN_RESULT = "nlscan.action.SCANNER_RESULT";

    private static ScanManager instance;

    public int outputMode = ScanSettings.Global.VALUE_OUT_PUT_MODE_EMULATE_KEY;
    /** Indexed by TRIGGER_MODE_MAIN, TRIGGER_MODE_LEFT, TRIGGER_MODE_RIGHT. */
    public final boolean[] triggerEnabled = {true, true, true};

    public static synchronized ScanManager getInstance() {
        if (instance == null) {
            instance = new ScanManager();
        }
        return instance;
    }

    public void setOutpuMode(int mode) {
        outputMode = mode;
    }

    public void setTriggerEnable(int trigger, boolean enable) {
        triggerEnabled[trigger] = enable;
    }
}
