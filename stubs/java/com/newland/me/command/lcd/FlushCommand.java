/*
 * Stand-in for the terminal SDK's command to flush the LCD.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtypex.command.Command;

public class FlushCommand extends Command {
    public FlushCommand() {
    }
}
