/*
 * Stand-in for the terminal SDK's command to set the line spacing.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.printer;

import com.newland.mtypex.command.Command;

public class LineSpaceCommand extends Command {
    public LineSpaceCommand(int space) {
    }
}
