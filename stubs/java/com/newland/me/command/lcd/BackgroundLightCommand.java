/*
 * Stand-in for the terminal SDK's command to switch the LCD background light.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtypex.command.Command;

public class BackgroundLightCommand extends Command {
    public BackgroundLightCommand(boolean on) {
    }
}
