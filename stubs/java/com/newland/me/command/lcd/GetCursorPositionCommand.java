/*
 * Stand-in for the terminal SDK's command asking where the LCD cursor is.
 * The stand-in screen answers its column and line.
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class GetCursorPositionCommand extends Command {
    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(new Point(terminal.getScreen().getCursorColumn(), terminal.getScreen().getCursorLine()));
    }

    public static class Response implements CommandResponse {
        private final Point point;

        Response(Point point) {
            this.point = point;
        }

        public Point getPoint() {
            return point;
        }
    }
}
