/*
 * Stand-in for the terminal SDK's command to switch the key sound on or off.
 * The stand-in terminal takes it and has nothing to report.
 */
package com.newland.me.command.security;

import com.newland.mtypex.command.Command;

public class KeySoundCommand extends Command {
    public static KeySoundCommand turnOn() {
        return new KeySoundCommand();
    }

    public static KeySoundCommand turnOff() {
        return new KeySoundCommand();
    }
}
