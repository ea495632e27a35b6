/*
 * Stand-in for the terminal SDK's card information read in an EMV transaction: the data elements
 * read, by tag.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.util.ISOUtils;

import java.util.HashMap;
import java.util.Map;

public class EmvCardInfo {
    private final Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();

    public void setTag(int tag, byte[] value) {
        tags.put(tag, value);
    }

    public byte[] getTag(int tag) {
        return tags.get(tag);
    }

    /** The card number (tag 5A) as digits, without its F padding; null when it was not read. */
    public String getCardNo() {
        byte[] pan = tags.get(0x5A);
        return pan == null ? null : ISOUtils.hexString(pan).replace("F", "");
    }
}
