/*
 * Stand-in for the terminal SDK's command to move the LCD cursor.
 * On the stand-in screen a point is a column and a line.
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class SetCursorPositionCommand extends Command {
    private final Point point;

    public SetCursorPositionCommand(Point point) {
        this.point = point;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        terminal.getScreen().moveCursor(point.getX(), point.getY());
        return null;
    }
}
