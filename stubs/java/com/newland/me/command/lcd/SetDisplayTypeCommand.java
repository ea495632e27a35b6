/*
 * Stand-in for the terminal SDK's command to set the LCD display type.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.command.Command;

public class SetDisplayTypeCommand extends Command {
    public SetDisplayTypeCommand(DispType type) {
    }
}
