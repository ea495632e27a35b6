/*
 * Stand-in for the terminal SDK's command to set an LCD colour (0 words, 1 reversed words, 2
 * reversed background).
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtypex.command.Command;

public class SetColorCommand extends Command {
    public SetColorCommand(Color color, byte which) {
    }
}
