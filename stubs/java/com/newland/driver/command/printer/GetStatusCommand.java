/*
 * Stand-in for the terminal SDK's command asking the printer's status.
 * The stand-in printer is always ready (NORMAL).
 */
package com.newland.driver.command.printer;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class GetStatusCommand extends Command {
    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new GetStatusResponse(PrinterStatus.NORMAL);
    }

    public static class GetStatusResponse implements CommandResponse {
        private final PrinterStatus status;

        GetStatusResponse(PrinterStatus status) {
            this.status = status;
        }

        public PrinterStatus getStatus() {
            return status;
        }
    }
}
