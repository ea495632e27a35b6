/*
 * Stand-in for the terminal SDK's command passing a raw command to the external PIN pad.
 * The stand-in PIN pad knows no raw commands: it answers code 1 and no data.
 */
package com.newland.me.command.pinpad;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class UniversalTransmissionCommand extends Command {
    public UniversalTransmissionCommand(int command, int timeout, byte[] data) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(1, null);
    }

    public static class Response implements CommandResponse {
        private final int responseCode;
        private final byte[] responseData;

        Response(int responseCode, byte[] responseData) {
            this.responseCode = responseCode;
            this.responseData = responseData;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public byte[] getResponseData() {
            return responseData;
        }
    }
}
