/*
 * Stand-in for the terminal SDK's command to set the customer serial number (CSN).
 * The stand-in terminal keeps it and reports it in its device information.
 */
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class SetCsnCommand extends Command {
    private final String csn;

    public SetCsnCommand(byte type, String csn) {
        this.csn = csn;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        terminal.setCsn(csn);
        return null;
    }
}
