/*
 * Stand-in for the terminal SDK's device information: serial number and customer serial number
 * (CSN), as the terminal reports them.
 */
package com.newland.mtype;

public class DeviceInfo {
    private final String sn;
    private final String csn;

    public DeviceInfo(String sn, String csn) {
        this.sn = sn;
        this.csn = csn;
    }

    public String getSN() {
        return sn;
    }

    public String getCSN() {
        return csn;
    }
}
