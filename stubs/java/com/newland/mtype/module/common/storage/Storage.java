/*
 * Stand-in for the terminal SDK's storage module interface: record stores and files.
 */
package com.newland.mtype.module.common.storage;

import com.newland.mtype.Module;

/**
 * Declares record-store and file calls only; file calls answer result objects.
 */
public interface Storage extends Module {
    boolean initializeRecord(String storageName, int recordIndexOfStart, int blockCountOfOneRecord,
                             int totalBlockCount, int keySize, int keyOffset);

    StorageResult addRecord(String storageName, byte[] data);

    byte[] fetchRecord(String storageName, int recordIndex, String searchKey, String orderType);

    int fetchRecordCount(String storageName);

    StorageResult updateRecord(String storageName, int recordIndex, String searchKey, String orderType, byte[] data);

    WriteFileResult writeFile(String filePath, int fileSize, byte[] content);

    ReadFileResult readFile(String filePath, int readOffset, int length);
}
