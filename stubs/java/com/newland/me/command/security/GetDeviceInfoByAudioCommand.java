/*
 * Stand-in for the terminal SDK's command asking the device information over the audio link.
 * The stand-in terminal answers as to GetDeviceInfoCommand.
 */
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtype.DeviceInfo;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class GetDeviceInfoByAudioCommand extends Command {
    public GetDeviceInfoByAudioCommand(byte[] mode) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new GetDeviceInfoByAudioResponse(terminal.getDeviceInfo());
    }

    public static class GetDeviceInfoByAudioResponse implements CommandResponse {
        private final DeviceInfo deviceInfo;

        GetDeviceInfoByAudioResponse(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }
    }
}
