/*
 * Stand-in for the terminal SDK's command to have the device sign a text with its certificate.
 * The stand-in terminal holds no certificate: it answers no signature.
 */
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class DeviceIdentifyCommand extends Command {
    public DeviceIdentifyCommand(CertifiedModel model, byte[] signatureText) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new DeviceIdentifyResponse();
    }

    public static class DeviceIdentifyResponse implements CommandResponse {
        public byte[] getSignature() {
            return null;
        }

        public byte[] getExtraData() {
            return null;
        }
    }
}
