/*
 * Stand-in for the terminal SDK's command to make asymmetric key data.
 * The stand-in terminal holds no keys: it answers FAILED.
 */
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class GenerateAsymmetricDataCommand extends Command {
    public GenerateAsymmetricDataCommand(byte type, int posKeyIndex, int waitKeyIndex, int keyType) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new GenerateAsymmetricDataResponse();
    }

    public static class GenerateAsymmetricDataResponse implements CommandResponse {
        public AuthenticationResult.ResultCode getResultCode() {
            return AuthenticationResult.ResultCode.FAILED;
        }

        public byte[] getAuthData() {
            return null;
        }

        public byte[] getExtraData() {
            return null;
        }
    }
}
