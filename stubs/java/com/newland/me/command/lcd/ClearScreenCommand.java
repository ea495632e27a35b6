/*
 * Stand-in for the terminal SDK's command to clear the LCD.
 * The stand-in screen clears its text and puts the cursor home.
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class ClearScreenCommand extends Command {
    @Override
    public CommandResponse answer(K21Driver terminal) {
        terminal.getScreen().clear();
        return null;
    }
}
