/*
 * Stand-in for the terminal SDK's command to feed paper.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtypex.command.Command;

public class PaperThrowCommand extends Command {
    public PaperThrowCommand(ThrowType type, int value) {
    }
}
