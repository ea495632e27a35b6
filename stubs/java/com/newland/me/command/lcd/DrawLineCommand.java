/*
 * Stand-in for the terminal SDK's command to draw a line on the LCD (the stand-in screen keeps text
 * only).
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.PicLine;
import com.newland.mtypex.command.Command;

public class DrawLineCommand extends Command {
    public DrawLineCommand(PicLine line) {
    }
}
