/*
 * Stand-in for the terminal SDK's command to print data of one kind, in the older form.
 * The stand-in terminal prints it on its paper: kind 'Z' text (GBK), 'M' a raster band, 'J' a
 * print script (kept as its text); the answer is the printer result.
 */
package com.newland.me.command.module.printer;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class LegacyPrintCommand extends Command {
    private final byte kind;
    private final byte[] data;

    public LegacyPrintCommand(byte kind, PrintContext context, byte[] data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(terminal.getPaper().print(kind, data));
    }

    public static class Response implements CommandResponse {
        private final PrinterResult result;

        Response(PrinterResult result) {
            this.result = result;
        }

        public PrinterResult getResult() {
            return result;
        }
    }
}
