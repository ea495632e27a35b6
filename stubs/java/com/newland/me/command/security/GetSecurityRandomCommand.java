/*
 * Stand-in for the terminal SDK's command asking a random number of the security chip.
 * The stand-in terminal answers 8 random bytes.
 */
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.security.SecureRandom;

public class GetSecurityRandomCommand extends Command {
    @Override
    public CommandResponse answer(K21Driver terminal) {
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        return new GetSecurityRandomResponse(random);
    }

    public static class GetSecurityRandomResponse implements CommandResponse {
        private final byte[] random;

        GetSecurityRandomResponse(byte[] random) {
            this.random = random;
        }

        public byte[] getRandom() {
            return random;
        }
    }
}
