/*
 * Stand-in for the terminal SDK's command to load a key into the PIN pad.
 * The stand-in PIN pad keeps no keys: it answers "00" and no check value.
 */
package com.newland.me.command.pinpad;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class LoadWorkingKeyCommand extends Command {
    public LoadWorkingKeyCommand(WorkingKeyType type, int mainKeyIndex, int workingKeyIndex, byte[] key) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response("00", null);
    }

    public static class Response implements CommandResponse {
        private final String answerCode;
        private final byte[] checkValue;

        Response(String answerCode, byte[] checkValue) {
            this.answerCode = answerCode;
            this.checkValue = checkValue;
        }

        public String getAnswerCode() {
            return answerCode;
        }

        public byte[] getCheckValue() {
            return checkValue;
        }
    }
}
