/*
 * Stand-in for the terminal SDK's command to encrypt data with a PIN pad key.
 * The stand-in PIN pad keeps no keys, so it answers no result.
 */
package com.newland.me.command.pinpad;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class EncryptCommand extends Command {
    public EncryptCommand(WorkingKey key, EncryptType type, byte[] data, byte[] iv, int keyType) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response();
    }

    public static class Response implements CommandResponse {
        public byte[] getResult() {
            return null;
        }
    }
}
