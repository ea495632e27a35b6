/*
 * Stand-in for the terminal SDK's command to set the bitmap threshold.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.config;

import com.newland.mtypex.command.Command;

public class BitmapThresholdCommand extends Command {
    public BitmapThresholdCommand(int threshold) {
    }
}
