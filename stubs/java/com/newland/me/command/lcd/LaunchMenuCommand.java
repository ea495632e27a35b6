/*
 * Stand-in for the terminal SDK's command to launch the loaded menu and wait for the entry chosen.
 * No one is at the stand-in terminal's keys, so the wait times out (result code 4).
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

public class LaunchMenuCommand extends Command {
    private static final int TIMEOUT = 4;

    public LaunchMenuCommand(long timeout, TimeUnit unit) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(TIMEOUT, null);
    }

    /** Result codes: 0 chosen, 1 cancelled, 2 no menu, 3 MAC error, 4 timed out. */
    public static class Response implements CommandResponse {
        private final int resultCode;
        private final String result;

        Response(int resultCode, String result) {
            this.resultCode = resultCode;
            this.result = result;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getResult() {
            return result;
        }

        public boolean isCancelled() {
            return resultCode == 1;
        }

        public boolean isNoMenu() {
            return resultCode == 2;
        }

        public boolean isMacError() {
            return resultCode == 3;
        }

        public boolean isTimeout() {
            return resultCode == TIMEOUT;
        }
    }
}
