/*
 * Stand-in for the terminal SDK's command to print the bitmap in a file, named by its path (GBK).
 * The stand-in terminal prints the file's image on its paper.
 */
package com.newland.driver.command.ext.printer;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.nio.charset.Charset;

public class PrintBitmapCommand extends Command {
    private final byte[] path;

    public PrintBitmapCommand(byte[] path, int threshold, boolean autoThreshold) {
        this.path = path;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new PrintBitmapResponse(terminal.getPaper().printImageFile(new String(path, Charset.forName("GBK"))));
    }

    public static class PrintBitmapResponse implements CommandResponse {
        private final PrinterResult result;

        PrintBitmapResponse(PrinterResult result) {
            this.result = result;
        }

        public PrinterResult getResult() {
            return result;
        }
    }
}
