/*
 * Stand-in terminal part: a contactless memory card (1K: 16 sectors of 4 blocks of 16 bytes), as
 * a member card is. It has its serial number (UID), its blocks and a key A a sector (FFFFFFFFFFFF
 * from the factory). Put it into the contactless reader to have it read.
 */
package com.newland.me.terminal;

import java.util.Arrays;

public class MifareCard {
    private static final byte[] FACTORY_KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private final byte[] uid;
    private final byte[][] blocks = new byte[64][16];
    private final byte[][] keysA = new byte[16][];

    public MifareCard(byte[] uid) {
        this.uid = uid.clone();
        Arrays.fill(keysA, FACTORY_KEY);
    }

    public byte[] getUid() {
        return uid.clone();
    }

    /** Writes data (up to 16 bytes, the rest zero) into a block. */
    public void writeBlock(int block, byte[] data) {
        blocks[block] = Arrays.copyOf(data, 16);
    }

    public byte[] readBlock(int block) {
        return blocks[block].clone();
    }

    public boolean keyAOpens(int block, byte[] key) {
        return Arrays.equals(keysA[block / 4], key);
    }
}
