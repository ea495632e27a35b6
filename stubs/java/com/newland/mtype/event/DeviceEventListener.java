/*
 * Stand-in for the terminal SDK's listener of device events.
 */
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<E extends DeviceEvent> {
    void onEvent(E event, Handler handler);

    Handler getUIHandler();
}
