/*
 * Stand-in for the terminal SDK's device command, the common type of every command a module sends.
 * Each command says how the stand-in terminal answers it, as a device would; this default is a
 * command the terminal only takes (no answer to report).
 */
package com.newland.mtypex.command;

import com.newland.me.K21Driver;

public abstract class Command {
    public CommandResponse answer(K21Driver terminal) {
        return null;
    }
}
