/*
 * Stand-in for the terminal SDK's command to draw a rectangle on the LCD (the stand-in screen keeps
 * text only).
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.PicRectangle;
import com.newland.mtypex.command.Command;

public class DrawRectangleCommand extends Command {
    public DrawRectangleCommand(PicRectangle rectangle) {
    }
}
