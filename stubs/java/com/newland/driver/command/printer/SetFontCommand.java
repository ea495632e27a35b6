/*
 * Stand-in for the terminal SDK's command to set the printer font.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.driver.command.printer;

import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtypex.command.Command;

public class SetFontCommand extends Command {
    public SetFontCommand(LiteralType literalType, FontSettingScope scope, FontType fontType) {
    }
}
