/*
 * Stand-in for the terminal SDK's device manager: init names the driver and connect loads it by
 * that name and connects the device (the stand-in terminal, K21Driver).
 */
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.nseries.NSConnV100ConnParams;

public class DeviceManager implements com.newland.mtypex.DeviceManager {
    private Context context;
    private String driverName;
    private K21Driver device;

    public void init(Context context, String driverName, NSConnV100ConnParams params,
                     DeviceEventListener<ConnectionCloseEvent> listener) {
        this.context = context;
        this.driverName = driverName;
    }

    public void connect() throws Exception {
        K21Driver driver = (K21Driver) Class.forName(driverName).getMethod("getInstance").invoke(null);
        device = driver;
        driver.connect(this, context);
    }

    @Override
    public Device getDevice() {
        return device;
    }
}
