/*
 * Stand-in for the terminal SDK's command to draw text on the LCD for a time.
 * The stand-in screen shows the text from its cursor on (and keeps it).
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class DrawTextWithinTimeCommand extends Command {
    private final String text;

    public DrawTextWithinTimeCommand(String text, int msec) {
        this.text = text;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        terminal.getScreen().draw(text);
        return null;
    }
}
