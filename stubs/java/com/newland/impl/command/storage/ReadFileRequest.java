/*
 * Stand-in for the terminal SDK's request to read part of a file.
 * The stand-in storage answers the bytes read, or a failure when there is no such file.
 */
package com.newland.impl.command.storage;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.storage.ReadFileResult;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class ReadFileRequest extends Command {
    private final String filePath;
    private final int offset;
    private final int length;

    public ReadFileRequest(String filePath, int offset, int length) {
        this.filePath = filePath;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        byte[] data = terminal.getStorage().readFile(filePath, offset, length);
        if (data == null) {
            return new ReadFileResponse(ReadFileResult.ReadFileResultCode.CMD_READFILE_FAILED, -1, null);
        }
        return new ReadFileResponse(ReadFileResult.ReadFileResultCode.SUCCESS, data.length, data);
    }

    public static class ReadFileResponse implements CommandResponse {
        private final ReadFileResult.ReadFileResultCode resultCode;
        private final int length;
        private final byte[] data;

        ReadFileResponse(ReadFileResult.ReadFileResultCode resultCode, int length, byte[] data) {
            this.resultCode = resultCode;
            this.length = length;
            this.data = data;
        }

        public ReadFileResult.ReadFileResultCode getResultCode() {
            return resultCode;
        }

        public int getLength() {
            return length;
        }

        public byte[] getData() {
            return data;
        }
    }
}
