/*
 * Stand-in for the terminal SDK's device information: serial number, customer serial number (CSN)
 * and firmware version, as the terminal reports them.
 */
package com.newland.mtype;

public class DeviceInfo {
    private final String sn;
    private final String csn;
    private final String firmwareVersion;

    public DeviceInfo(String sn, String csn, String firmwareVersion) {
        this.sn = sn;
        this.csn = csn;
        this.firmwareVersion = firmwareVersion;
    }

    public String getSN() {
        return sn;
    }

    public String getCSN() {
        return csn;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
