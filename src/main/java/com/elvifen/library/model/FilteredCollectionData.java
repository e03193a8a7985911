/*
 * Holds the stored row for one filtered collection in an ORMLite table keyed by collectionId. The
 * row records pin state, access time, download flags, the visibility map and hash, and two storage
 * directories named after a random local storage id. Setters and lazy getters clear _persisted,
 * and persist writes the row only when that flag was false, never for search collections.
 * postConstruct, called once after injection, creates the change signal, registers this object in
 * the DAO's object cache and queues a background persist. The static DAO is created on the first
 * getDao call from the injected PersistenceManager.
 */
package com.elvifen.library.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.PrimitiveUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Holds the underlying data model of {@link FilteredCollection}.
 */
@DatabaseTable
public class FilteredCollectionData implements Persistent {

    /**
     * Shared by all instances and built on demand by getDao.
     */
    static Dao<FilteredCollectionData, String> _dao = null;

    /**
     * Needs _persistenceManager set by static injection before the first call.
     */
    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }
        return _dao;
    }

    /**
     * Primary key, set from the descriptor in the public constructor and filled from the row
     * otherwise.
     */
    @DatabaseField(columnName = "collectionId", id = true)
    private String _collectionId = null;

    @DatabaseField(columnName = "pinState")
    protected int _pinState = FilteredCollection.PinState.NONE.mask;

    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    /**
     * SERIALIZABLE stores the File as serialized bytes in the column.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;

    /**
     * Serialized as a blob; null when the descriptor had no contentVisibilityResponse.
     */
    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap = null;

    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash = null;

    /**
     * Makes postConstruct one-shot through shouldPostConstruct.
     */
    private boolean _hasPostConstructed = false;

    protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;

    /**
     * The lazy getters and persist take only the read lock, so they can run at the same time.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * False means in-memory fields differ from the stored row; persist sets it to true before
     * writing and back to false if the write fails.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Serializes database writes from every instance.
     */
    public static final Object DATABASE_LOCK = new Object();
    /**
     * When true, persist writes nothing but still marks the object as persisted.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Each flag lets its lazy value be generated at most once per instance, even if the field is
     * null again later.
     */
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);

    /**
     * Search collections are never written to the database.
     */
    private final boolean _isSearch;

    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;

    public String getCollectionId() {
        return _collectionId;
    }

    /**
     * Starts as persisted, so persist writes nothing until a setter or lazy getter changes a
     * field.
     */
    FilteredCollectionData() {
        _persisted.set(true);
        _isSearch = false;
    }

    public FilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        _collectionId = FilteredCollection.generateId(collectionDescriptor);

        if (collectionDescriptor.contentVisibilityResponse != null) {
            _visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
            _visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
        }

        // assign the local storage ID up front so it is never lazily generated for a new collection
        _localStorageId = UUID.randomUUID().toString();
        // Setting the flag makes getLocalStorageId keep this UUID instead of generating another.
        _haveLoadedLocalStorageId.set(true);

        _isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
    }

    public String getVisibilityHash() {
        return _visibilityHash;
    }

    public HashMap<String, Boolean> getVisibilityMap() {
        return _visibilityMap;
    }

    public int getPinState() {
        return _pinState;
    }

    public long getLastAccessedTime() {
        return _lastAccessedTime;
    }

    /**
     * Lazily picks a directory named after the local storage id under the external cache dir, or
     * under the internal cache dir when that is null. Only the first call may generate a path, and
     * only if none was loaded. Example: a row loaded with no tempRoot gets such a path on its
     * first call and is then marked for writing.
     */
    public File getTempRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                // Because getAndSet claims the flag, a tempRoot cleared later by setTempRoot(null)
                // stays null.
                if (!_haveLoadedTempRoot.getAndSet(true) && _tempRoot == null) {
                    File dir = MainApplication.getAppContext().getExternalCacheDir();
                    if (dir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        dir = MainApplication.getAppContext().getCacheDir();
                    }
                    // getLocalStorageId takes the read lock again; read locks are reentrant, so
                    // this does not block.
                    _tempRoot = new File(dir, getLocalStorageId());
                    _persisted.set(false);
                }
                return _tempRoot;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the stored id, generating a random UUID once for a loaded row that has none.
     */
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedLocalStorageId) {
                if (!_haveLoadedLocalStorageId.getAndSet(true) && _localStorageId == null) {
                    _localStorageId = UUID.randomUUID().toString();
                    _persisted.set(false);
                }
                return _localStorageId;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Both root directories are named after this id when first resolved, so changing it later does
     * not move them.
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * Resolved once per instance in the same way as getTempRoot, but under the files directory.
     */
    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if (!_haveLoadedRoot.getAndSet(true) && _root == null) {
                    // We store our content in the external storage directory

                    // tag the directory with the localStorageId
                    File dir = MainApplication.getAppContext().getExternalFilesDir(null);
                    if (dir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                        // Falls back to the internal files directory when external storage is unavailable.
                        dir = MainApplication.getAppContext().getFilesDir();
                    }
                    // The root directory is named after the local storage id, like the temp root,
                    // but lives under the files directory.
                    _root = new File(dir, getLocalStorageId());
                    _persisted.set(false);
                }

                return _root;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    public int getDownloadFlags() {
        return _downloadFlags;
    }

    /**
     * Each setter clears _persisted so the next persist writes the row; the setters take no lock.
     */
    public void setPinState(int pinState) {
        this._pinState = pinState;
        _persisted.set(false);
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        this._lastAccessedTime = lastAccessedTime;
        _persisted.set(false);
    }

    public void setTempRoot(File tempRoot) {
        this._tempRoot = tempRoot;
        _persisted.set(false);
    }

    public void setLocalStorageId(String localStorageId) {
        this._localStorageId = localStorageId;
        _persisted.set(false);
    }

    public void setRoot(File root) {
        this._root = root;
        _persisted.set(false);
    }

    public void setDownloadFlags(int downloadFlags) {
        this._downloadFlags = downloadFlags;
        _persisted.set(false);
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // Needs _signalFactory injected before this call.
        _changedSignal = _signalFactory.createSignal();

        // Registers this instance in the DAO's object cache under _collectionId.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(FilteredCollectionData.class, _collectionId, this);
        }
        catch (SQLException sqle) {
            DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failed to add an FilteredCollectionData to the ModelObjectCache");
        }

        // Queues a write so a new collection reaches the database without the caller calling
        // persist.
        backgroundPersist();
    }

    @Override
    public void persist() throws SQLException {
        // The whole method does nothing for search collections.
        if (!_isSearch) {
            _readLock.lock();
            try {
                // getAndSet claims the write, so a concurrent persist sees true and returns.
                // Example: setPinState followed by two persist calls gives one createOrUpdate.
                if (!_persisted.getAndSet(true)) {
                    if (!_unpersisted.get()) {
                        synchronized (DATABASE_LOCK) {
                            try {
                                getDao().createOrUpdate(this);
                            }
                            catch (SQLException sqle) {
                                // Restores the changed flag so a later persist retries before the
                                // error propagates.
                                _persisted.set(false);
                                throw sqle;
                            }
                        }
                        DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", this.getClass().getSimpleName(), _collectionId, hashCode());
                    }
                }
            }
            finally {
                _readLock.unlock();
            }
        }
    }

    public void backgroundPersist() {
        // Runs on the injected executor; SQL failures are only logged.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                }
                catch (SQLException sqle) {
                    DpsLog.e(DpsLogCategory.DATABASE, sqle, "Unable to persist content [%s]", this);
                }
            }
        });
    }
}
