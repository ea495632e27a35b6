/*
 * Stand-in for the terminal SDK's command to set up the port of the external PIN pad.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtypex.command.Command;

public class PortInitCommand extends Command {
    public PortInitCommand(BaudrateType baudrate, DataBitType dataBit, OddEvenCheckType parity, StopBitType stopBit) {
    }
}
