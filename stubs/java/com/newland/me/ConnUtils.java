/*
 * Stand-in for the terminal SDK's connection helper: the one device manager of the process.
 */
package com.newland.me;

public class ConnUtils {
    private static final DeviceManager DEVICE_MANAGER = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return DEVICE_MANAGER;
    }
}
