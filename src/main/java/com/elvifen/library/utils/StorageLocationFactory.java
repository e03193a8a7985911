/*
 * Builds StorageLocation instances. The directory variant returns null instead of throwing when
 * the volume id or .nomedia file cannot be written, so callers must check for null.
 */
package com.elvifen.library.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {
    }

    StorageLocation createStorageLocation(File baseFile) {
        try {
            return new StorageLocation(baseFile);
        } catch (IOException e) {
            return null;
        }
    }

    StorageLocation createStorageLocation(String volumeId, long totalBytes) {
        return new StorageLocation(volumeId, totalBytes);
    }
}
