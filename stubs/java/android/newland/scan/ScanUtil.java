/*
 * Stand-in for the terminal framework's scan head. It reads the code held in front of the stand-in
 * terminal's scanner (K21Driver#holdBarcode): doScan answers "S" and the code once it is read,
 * and nothing while no code is in view.
 */
package android.newland.scan;

import android.content.Context;
import android.view.SurfaceView;

import com.newland.me.K21Driver;

public class ScanUtil {

    public ScanUtil(Context context) {
    }

    public ScanUtil(Context context, SurfaceView surfaceView, int cameraId, boolean light, int timeout, int scanType) {
    }

    /** Non-zero: the scan head is ready. */
    public int init(int cameraId, int timeout, int mode, boolean light) {
        return 1;
    }

    public Object doScan() throws InterruptedException {
        String code = K21Driver.getInstance().takeHeldBarcode();
        if (code == null) {
            Thread.sleep(50);
            return null;
        }
        return "S" + code;
    }

    public void relese() {
    }
}
