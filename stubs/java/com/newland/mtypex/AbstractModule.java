/*
 * Stand-in for the terminal SDK's module base: sends the module's commands to the device
 * connection and returns the device's answers.
 */
package com.newland.mtypex;

import com.newland.mtype.Module;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

/**
 * Forwards each command to the connection; the one-argument execute uses a fixed 30-second
 * timeout.
 */
public abstract class AbstractModule implements Module {
    private static final long DEFAULT_TIMEOUT_SECONDS = 30;
    private final DeviceConnection connection;

    public AbstractModule(DeviceConnection connection) {
        this.connection = connection;
    }

    public AbstractModule(DeviceManager deviceManager) {
        this((DeviceConnection) deviceManager.getDevice());
    }

    protected CommandResponse execute(Command command) {
        return connection.execute(command, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    protected CommandResponse execute(Command command, long timeout, TimeUnit unit) {
        return connection.execute(command, timeout, unit);
    }

    protected CommandResponse executeWithTimeout(Command command, long timeout, TimeUnit unit) {
        return connection.execute(command, timeout, unit);
    }
}
