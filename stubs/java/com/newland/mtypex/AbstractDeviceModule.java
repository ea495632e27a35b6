/*
 * Stand-in for the terminal SDK's device-module base: as AbstractModule, plus a command whose
 * answer goes to a listener on another thread.
 */
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

public abstract class AbstractDeviceModule extends AbstractModule {

    public AbstractDeviceModule(DeviceConnection connection) {
        super(connection);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void executeAsync(final Command command, final long timeout, final TimeUnit unit,
                                final DeviceEventListener listener, final DeviceEventSupport.EventConverter converter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(converter.toEvent(execute(command, timeout, unit)), listener.getUIHandler());
            }
        }).start();
    }

    protected CommandResponse handleResponse(CommandResponse response) {
        return response;
    }
}
