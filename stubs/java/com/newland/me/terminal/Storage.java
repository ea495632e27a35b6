/*
 * Stand-in terminal part: the terminal's storage. Record stores are set up first (their first
 * record index and the key field: size and offset in a record) and keep their records in order;
 * a record is found by its index or, when a search key is given, by its key field (as text).
 * Files are kept by path.
 */
package com.newland.me.terminal;

import com.newland.mtype.module.common.storage.StorageResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Storage {
    private static class RecordStore {
        int firstIndex;
        int keySize;
        int keyOffset;
        final List<byte[]> records = new ArrayList<byte[]>();
    }

    private final Map<String, RecordStore> stores = new HashMap<String, RecordStore>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public synchronized void initializeRecords(String name, int firstIndex, int keySize, int keyOffset) {
        RecordStore store = new RecordStore();
        store.firstIndex = firstIndex;
        store.keySize = keySize;
        store.keyOffset = keyOffset;
        stores.put(name, store);
    }

    public synchronized StorageResult addRecord(String name, byte[] data) {
        RecordStore store = stores.get(name);
        if (store == null) {
            return StorageResult.FAILED;
        }
        store.records.add(data.clone());
        return StorageResult.SUCCESS;
    }

    public synchronized int countRecords(String name) {
        RecordStore store = stores.get(name);
        return store == null ? 0 : store.records.size();
    }

    /** The record, or null when there is none. */
    public synchronized byte[] fetchRecord(String name, int index, String searchKey) {
        RecordStore store = stores.get(name);
        int at = find(store, index, searchKey);
        return at < 0 ? null : store.records.get(at).clone();
    }

    public synchronized StorageResult updateRecord(String name, int index, String searchKey, byte[] data) {
        RecordStore store = stores.get(name);
        int at = find(store, index, searchKey);
        if (at < 0) {
            return StorageResult.FAILED;
        }
        store.records.set(at, data.clone());
        return StorageResult.SUCCESS;
    }

    public synchronized void writeFile(String path, byte[] content) {
        files.put(path, content.clone());
    }

    /** Up to length bytes of the file from offset, or null when there is no such file. */
    public synchronized byte[] readFile(String path, int offset, int length) {
        byte[] content = files.get(path);
        if (content == null) {
            return null;
        }
        int from = Math.min(offset, content.length);
        return Arrays.copyOfRange(content, from, Math.min(content.length, from + length));
    }

    private static int find(RecordStore store, int index, String searchKey) {
        if (store == null) {
            return -1;
        }
        if (searchKey == null) {
            int at = index - store.firstIndex;
            return at >= 0 && at < store.records.size() ? at : -1;
        }
        for (int i = 0; i < store.records.size(); i++) {
            byte[] r = store.records.get(i);
            int end = Math.min(r.length, store.keyOffset + store.keySize);
            if (store.keyOffset < end && new String(r, store.keyOffset, end - store.keyOffset).trim().equals(searchKey)) {
                return i;
            }
        }
        return -1;
    }
}
