/*
 * Stand-in for the terminal SDK's request to replace a record, found by index or by search key.
 */
package com.newland.impl.command.storage;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class UpdateRecordRequest extends Command {
    private final String storageName;
    private final int recordIndex;
    private final String searchKey;
    private final byte[] data;

    public UpdateRecordRequest(String storageName, int recordIndex, String searchKey, String orderType, byte[] data) {
        this.storageName = storageName;
        this.recordIndex = recordIndex;
        this.searchKey = searchKey;
        this.data = data;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new UpdateRecordResponse(terminal.getStorage().updateRecord(storageName, recordIndex, searchKey, data));
    }

    public static class UpdateRecordResponse implements CommandResponse {
        private final StorageResult result;

        UpdateRecordResponse(StorageResult result) {
            this.result = result;
        }

        public StorageResult getResult() {
            return result;
        }
    }
}
