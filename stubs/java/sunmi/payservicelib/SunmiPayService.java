/*
 * Stand-in for the Sunmi pay-service connector. Connecting always succeeds at once: the
 * hardware interface (the card reader stand-in, HardwareOpt) is set and the callback is told.
 */
package sunmi.payservicelib;

import android.content.Context;

import com.sunmi.payservice.hardware.aidl.HardwareOpt;

public class SunmiPayService {

    private static SunmiPayService instance;

    public HardwareOpt mHardwareOpt;

    public static synchronized SunmiPayService getInstance() {
        if (instance == null) {
            instance = new SunmiPayService();
        }
        return instance;
    }

    public void connectPayService(Context context, ConnCallback callback) {
        mHardwareOpt = new HardwareOpt();
        callback.onServiceConnected();
    }

    public interface ConnCallback {
        void onServiceConnected();

        void onServiceDisconnected();
    }
}
