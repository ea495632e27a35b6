/*
 * Stand-in for the terminal SDK's command to set the line spacing.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.driver.command.printer;

import com.newland.mtypex.command.Command;

public class SetLineSpaceCommand extends Command {
    public SetLineSpaceCommand(int space) {
    }
}
