/*
 * Stand-in for the terminal SDK's command to draw text on the LCD.
 * The stand-in screen shows the text from its cursor on.
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class DrawTextCommand extends Command {
    private final String text;

    public DrawTextCommand(String text) {
        this.text = text;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        terminal.getScreen().draw(text);
        return null;
    }
}
