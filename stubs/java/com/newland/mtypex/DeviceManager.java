/*
 * Stand-in for the terminal SDK's device manager as modules see it: the connected device.
 */
package com.newland.mtypex;

import com.newland.mtype.Device;

public interface DeviceManager {
    Device getDevice();
}
