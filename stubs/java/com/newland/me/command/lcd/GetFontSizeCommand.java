/*
 * Stand-in for the terminal SDK's command asking the LCD font size.
 * The stand-in screen answers 12 x 24 dots.
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class GetFontSizeCommand extends Command {
    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(new FontSize(12, 24));
    }

    public static class Response implements CommandResponse {
        private final FontSize fontSize;

        Response(FontSize fontSize) {
            this.fontSize = fontSize;
        }

        public FontSize getFontSize() {
            return fontSize;
        }
    }
}
