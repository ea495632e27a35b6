/*
 * Stand-in for the terminal SDK's request to write a file.
 * The stand-in storage keeps the content under the path.
 */
package com.newland.impl.command.storage;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.storage.WriteFileResult;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class WriteFileRequest extends Command {
    private final String filePath;
    private final byte[] content;

    public WriteFileRequest(String filePath, int fileSize, byte[] content) {
        this.filePath = filePath;
        this.content = content;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        terminal.getStorage().writeFile(filePath, content);
        return new WriteFileResponse(WriteFileResult.WriteFileResultCode.SUCCESS);
    }

    public static class WriteFileResponse implements CommandResponse {
        private final WriteFileResult.WriteFileResultCode resultCode;

        WriteFileResponse(WriteFileResult.WriteFileResultCode resultCode) {
            this.resultCode = resultCode;
        }

        public WriteFileResult.WriteFileResultCode getResultCode() {
            return resultCode;
        }
    }
}
