/*
 * Stand-in for the terminal SDK's command to choose the printer character set.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtypex.command.Command;

public class WordStockCommand extends Command {
    public WordStockCommand(WordStockType type) {
    }
}
