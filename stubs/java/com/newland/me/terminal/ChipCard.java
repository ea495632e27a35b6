/*
 * Stand-in terminal part: a chip (IC) bank card, as its EMV data elements by tag (5A card number,
 * 5F24 expiry date, 57 track 2 equivalent data, ...). Insert it into the terminal's IC card slot.
 */
package com.newland.me.terminal;

import java.util.HashMap;
import java.util.Map;

public class ChipCard {
    private final Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();

    public ChipCard set(int tag, byte[] value) {
        tags.put(tag, value.clone());
        return this;
    }

    public Map<Integer, byte[]> getTags() {
        return new HashMap<Integer, byte[]>(tags);
    }
}
