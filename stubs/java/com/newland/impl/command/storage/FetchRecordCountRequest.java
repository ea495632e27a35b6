/*
 * Stand-in for the terminal SDK's request for the count of records in a record store.
 */
package com.newland.impl.command.storage;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class FetchRecordCountRequest extends Command {
    private final String storageName;

    public FetchRecordCountRequest(String storageName) {
        this.storageName = storageName;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new FetchRecordCountResponse(terminal.getStorage().countRecords(storageName));
    }

    public static class FetchRecordCountResponse implements CommandResponse {
        private final int count;

        FetchRecordCountResponse(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }
}
