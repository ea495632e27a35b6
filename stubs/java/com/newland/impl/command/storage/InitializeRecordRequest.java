/*
 * Stand-in for the terminal SDK's request to set up a record store.
 * The stand-in storage sets it up with its first record index and key field.
 */
package com.newland.impl.command.storage;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class InitializeRecordRequest extends Command {
    private final String storageName;
    private final int recordIndexOfStart;
    private final int keySize;
    private final int keyOffset;

    public InitializeRecordRequest(String storageName, int recordIndexOfStart, int blockCountOfOneRecord,
                                   int totalBlockCount, int keySize, int keyOffset) {
        this.storageName = storageName;
        this.recordIndexOfStart = recordIndexOfStart;
        this.keySize = keySize;
        this.keyOffset = keyOffset;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        terminal.getStorage().initializeRecords(storageName, recordIndexOfStart, keySize, keyOffset);
        return null;
    }
}
