/*
 * Stand-in for the terminal SDK's command to initialise the printer.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.printer;

import com.newland.mtypex.command.Command;

public class InitCommand extends Command {
    public InitCommand() {
    }
}
