/*
 * Stand-in for the terminal SDK's command to set the LCD flush type.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtypex.command.Command;

public class SetFlushTypeCommand extends Command {
    public SetFlushTypeCommand(FlushType type) {
    }
}
