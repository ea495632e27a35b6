/*
 * Stand-in for the terminal SDK's command to draw a bitmap on the LCD (the stand-in screen keeps
 * text only).
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.PicBitmap;
import com.newland.mtypex.command.Command;

public class DrawBitmapCommand extends Command {
    public DrawBitmapCommand(PicBitmap bitmap) {
    }
}
