/*
 * Stand-in for the terminal SDK's command to work out a MAC with a PIN pad key.
 * The stand-in PIN pad keeps no keys, so it answers no result.
 */
package com.newland.me.command.pinpad;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class CalcMacCommand extends Command {
    public CalcMacCommand(MacAlgorithm algorithm, WorkingKey key, byte[] data, int keyType) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response();
    }

    public static class Response implements CommandResponse {
        public byte[] getMac() {
            return null;
        }
    }
}
