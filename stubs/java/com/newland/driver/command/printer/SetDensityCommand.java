/*
 * Stand-in for the terminal SDK's command to set the print density.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.driver.command.printer;

import com.newland.mtypex.command.Command;

public class SetDensityCommand extends Command {
    public SetDensityCommand(int density) {
    }
}
