/*
 * Stand-in for the terminal SDK's command for a two-way authentication with the device.
 * The stand-in terminal holds no keys: it answers FAILED.
 */
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class BidirectionalAuthCommand extends Command {
    public BidirectionalAuthCommand(AuthenticationType authType, AuthDataMode authDataMode, int posKeyIndex,
                                    int termKeyIndex, byte[] posKeyEncodeData, byte[] termAuthCode, byte[] posAuthCode) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new BidirectionalAuthResponse();
    }

    public static class BidirectionalAuthResponse implements CommandResponse {
        public AuthenticationResult.ResultCode getResultCode() {
            return AuthenticationResult.ResultCode.FAILED;
        }

        public byte[] getAuthData() {
            return null;
        }
    }
}
