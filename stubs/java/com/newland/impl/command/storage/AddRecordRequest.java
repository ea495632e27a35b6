/*
 * Stand-in for the terminal SDK's request to add a record to a record store.
 * The stand-in storage adds it at the end.
 */
package com.newland.impl.command.storage;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class AddRecordRequest extends Command {
    private final String storageName;
    private final byte[] data;

    public AddRecordRequest(String storageName, byte[] data) {
        this.storageName = storageName;
        this.data = data;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new AddRecordResponse(terminal.getStorage().addRecord(storageName, data));
    }

    public static class AddRecordResponse implements CommandResponse {
        private final StorageResult result;

        AddRecordResponse(StorageResult result) {
            this.result = result;
        }

        public StorageResult getResult() {
            return result;
        }
    }
}
