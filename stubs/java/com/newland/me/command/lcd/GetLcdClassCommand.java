/*
 * Stand-in for the terminal SDK's command asking the LCD class.
 * The stand-in screen is a colour one.
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class GetLcdClassCommand extends Command {
    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(LCDClass.COLOR);
    }

    public static class Response implements CommandResponse {
        private final LCDClass lcdClass;

        Response(LCDClass lcdClass) {
            this.lcdClass = lcdClass;
        }

        public LCDClass getLcdClass() {
            return lcdClass;
        }
    }
}
