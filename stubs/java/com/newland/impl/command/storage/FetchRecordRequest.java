/*
 * Stand-in for the terminal SDK's request for one record, by index or by search key.
 * The stand-in storage answers the record, or none.
 */
package com.newland.impl.command.storage;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class FetchRecordRequest extends Command {
    private final String storageName;
    private final int recordIndex;
    private final String searchKey;

    public FetchRecordRequest(String storageName, int recordIndex, String searchKey, String orderType) {
        this.storageName = storageName;
        this.recordIndex = recordIndex;
        this.searchKey = searchKey;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new FetchRecordResponse(terminal.getStorage().fetchRecord(storageName, recordIndex, searchKey));
    }

    public static class FetchRecordResponse implements CommandResponse {
        private final byte[] record;

        FetchRecordResponse(byte[] record) {
            this.record = record;
        }

        public byte[] getRecord() {
            return record;
        }
    }
}
