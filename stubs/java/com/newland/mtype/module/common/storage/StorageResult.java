/*
 * Stand-in for the terminal SDK's storage results.
 */
package com.newland.mtype.module.common.storage;

public enum StorageResult {
    SUCCESS, FAILED
}
