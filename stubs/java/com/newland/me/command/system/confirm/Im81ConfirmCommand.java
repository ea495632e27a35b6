/*
 * Stand-in for the terminal SDK's command to confirm on the terminal.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.system.confirm;

import com.newland.mtypex.command.Command;

public class Im81ConfirmCommand extends Command {
    public Im81ConfirmCommand() {
    }
}
