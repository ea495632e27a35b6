/*
 * Stand-in for the terminal SDK's command to set the bitmap threshold.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.driver.command.printer;

import com.newland.mtypex.command.Command;

public class SetBitmapThresholdCommand extends Command {
    public SetBitmapThresholdCommand(int threshold) {
    }
}
