/*
 * Stand-in for the terminal SDK's command to load a menu onto the LCD.
 * The stand-in terminal takes the menu (SUCCESS).
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

public class LoadMenuWithKsnCommand extends Command {
    public LoadMenuWithKsnCommand(MenuRoot menuRoot, int menuNum, byte[] menuId, byte[] ksn, long timeout, TimeUnit unit) {
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(LoadMenuResult.SUCCESS);
    }

    public static class Response implements CommandResponse {
        private final LoadMenuResult result;

        Response(LoadMenuResult result) {
            this.result = result;
        }

        public LoadMenuResult getResult() {
            return result;
        }
    }
}
