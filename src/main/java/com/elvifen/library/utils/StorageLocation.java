/*
 * Describes one storage root for app data. It is either a directory on disk or a volume known only
 * by an id and a size. The directory constructor creates the directory. Any directory other than
 * the app's external files dir gets a volume id that persists across runs in a .volumeid file,
 * plus a .nomedia marker. The external files dir itself gets the fixed id internal. equals and
 * hashCode use the file and the volume id together.
 */
package com.elvifen.library.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * This class encapsulates a storage location. Use the getters to access the specific
 * information for your use case.
 */
public class StorageLocation {

    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;

    private final File _file;
    private final boolean _isInternal;

    private String _volumeId = null;
    private Long _totalBytes = null;

    /**
     * Injection runs first because the body uses _fileUtils right away. The constructor throws
     * IOException when a new volume id or the .nomedia marker cannot be written.
     */
    StorageLocation(File base) throws IOException {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (base == null) {
            throw new NullPointerException("file must not be null");
        }

        _file = base;

        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file, FileUtils.DirectoryLocation.DATA);
        if (!_isInternal) {
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            // An existing id is kept only if its first line can be read and is non-null. An
            // unreadable or empty file falls through to creating and writing a fresh UUID.
            boolean volumeIdRead = volumeIdFile.exists();
            if (volumeIdRead) {
                try {
                    String id = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    if (id == null) {
                        volumeIdRead = false;
                    } else {
                        _volumeId = id;
                    }
                } catch (IOException ex) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    volumeIdRead = false;
                }
            }

            // Create a new volume id when none could be read
            if (!volumeIdRead) {
                String id = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(id.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = id;
                } catch (IOException ex) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    throw ex;
                }
            }

            // A .nomedia file tells the Android media scanner to skip this directory.
            File nonMediaFile = _fileUtils.createFile(_file, ".nomedia");
            if (!nonMediaFile.exists()) {
                try {
                    _fileUtils.touch(nonMediaFile);
                } catch (IOException ex) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw ex;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    /**
     * A location without a file has no disk behind it: getTotalBytes returns the given size,
     * getFreeBytes returns 0, and canWrite passes null to canWriteCompat.
     */
    StorageLocation(String volumeId, long totalBytes) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    /**
     * The total is read once from the file system and then cached. Free space is not cached and is
     * read again on each call.
     */
    public long getTotalBytes() {
        if (_totalBytes == null) {
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }

        return _totalBytes;
    }

    public long getFreeBytes() {
        return _file == null ? 0 : _file.getUsableSpace();
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof StorageLocation) {
            StorageLocation ref = (StorageLocation)obj;

            equals = Objects.equal(_file, ref._file) && Objects.equal(_volumeId, ref._volumeId);
        }

        return equals;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("file", _file).add("volumedId", _volumeId).toString();
    }


}
