/*
 * Stand-in for the terminal SDK's event support: turns a device answer into an event.
 */
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;

public class DeviceEventSupport {
    public interface EventConverter {
        DeviceEvent toEvent(CommandResponse response);
    }
}
