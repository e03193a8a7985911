package com.elvifen.library.model;

import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

/**
 * Gives storage code an object's ids, root directory and last-access time, and lets it persist the
 * object.
 */
public interface Purgeable extends OperationOwner {

    public String getId();

    /**
     * Provide a Library-globally unique ID for the purpose of storage and retrieval.
     */
    public String getLocalStorageId();

    public void persist () throws SQLException;

    public long getLastAccessedTime();

    /**
     * A ModificationKey must accompany every change to the timestamp.
     */
    public void setLastAccessedTime(ModificationKey modificationKey, long timestamp);

    public File getRoot ();
}
