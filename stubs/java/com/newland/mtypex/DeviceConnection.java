/*
 * Stand-in for the terminal SDK's device connection: the endpoint that executes a command and
 * returns the device's answer.
 */
package com.newland.mtypex;

import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

public interface DeviceConnection {
    CommandResponse execute(Command command, long timeout, TimeUnit unit);
}
