/*
 * Stand-in terminal part: the magnetic stripe reader. Holds the tracks of the card swiped through
 * it until they are read.
 */
package com.newland.me.terminal;

public class MagstripeReader {
    private String[] tracks;

    /** Swipes a card: its first, second and third tracks (null for an empty track). */
    public synchronized void swipe(String track1, String track2, String track3) {
        tracks = new String[]{track1, track2, track3};
    }

    /** The tracks of the last swipe, once; null when no card was swiped. */
    public synchronized String[] take() {
        String[] taken = tracks;
        tracks = null;
        return taken;
    }
}
