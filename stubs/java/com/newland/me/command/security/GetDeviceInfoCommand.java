/*
 * Stand-in for the terminal SDK's command asking the device information.
 * The stand-in terminal answers its serial number, CSN and firmware version.
 */
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtype.DeviceInfo;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class GetDeviceInfoCommand extends Command {
    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new GetDeviceInfoResponse(terminal.getDeviceInfo());
    }

    public static class GetDeviceInfoResponse implements CommandResponse {
        private final DeviceInfo deviceInfo;

        GetDeviceInfoResponse(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }
    }
}
