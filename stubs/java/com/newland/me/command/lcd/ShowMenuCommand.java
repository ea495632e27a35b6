/*
 * Stand-in for the terminal SDK's command to show a menu and wait for the entry chosen.
 * No one is at the stand-in terminal's keys, so the wait times out.
 */
package com.newland.me.command.lcd;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ShowMenuCommand extends Command {
    private final Map<String, Menu> menuMap = new HashMap<String, Menu>();

    public ShowMenuCommand(MenuRoot menuRoot, long timeout, TimeUnit unit) {
    }

    /** The menu's entries by key. */
    public Map<String, Menu> getMenuMap() {
        return menuMap;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new Response(false, true, null);
    }

    public static class Response implements CommandResponse {
        private final boolean cancelled;
        private final boolean timeout;
        private final String selectedKey;

        Response(boolean cancelled, boolean timeout, String selectedKey) {
            this.cancelled = cancelled;
            this.timeout = timeout;
            this.selectedKey = selectedKey;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isTimeout() {
            return timeout;
        }

        public String getSelectedKey() {
            return selectedKey;
        }
    }
}
