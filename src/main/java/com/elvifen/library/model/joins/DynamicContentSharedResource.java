/*
 * Abstract ORMLite-mapped join row linking one DynamicContent to one SharedResource, together with
 * the path a symbolic link is made from. getSharedResource replaces the stored reference with a
 * fresh database copy on its first call. postConstruct runs once after injection: it fills in the
 * link path from the in-memory Resource when none is stored, and creates the change signal. The
 * OperationOwner methods all forward to one delegate. A read/write lock guards field reads, and
 * atomic flags track persistence and lazy loading.
 */
package com.elvifen.library.model.joins;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.operation.OperationOwnerDelegate;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class DynamicContentSharedResource implements OperationOwner, Persistent {
    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * uniqueCombo on this column and sharedResource allows one row per content/resource pair. The
     * index speeds lookups by content.
     */
    @DatabaseField(columnName = "dynamicContent", foreign = true, index = true, uniqueCombo = true)
    protected DynamicContent _dynamicContent;

    @DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true)
    private UnversionedReference<SharedResource> _sharedResource;

    /**
     * Stored as a serialized File object, not as a path string.
     */
    @DatabaseField(columnName = "symbolicLinkFrom", dataType = DataType.SERIALIZABLE)
    private File _symbolicLinkFrom = null;

    private boolean _hasPostConstructed = false;

    private SignalFactory.SignalImpl<List<PropertyChange<DynamicContentSharedResource>>> _changedSignal;
    /**
     * This field is not a database field, so only the public constructor sets it. On rows loaded
     * from the database it stays null, and postConstruct uses it only when no link path was
     * stored.
     */
    private Resource _resource = null;

    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    protected final Lock _readLock = _lock.readLock();

    protected final Lock _writeLock = _lock.writeLock();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    protected final AtomicBoolean _hasLoadedDynamicContent = new AtomicBoolean(false);

    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * ORMLite builds loaded rows through a no-argument constructor. Setting _persisted records
     * that the row already exists.
     */
    DynamicContentSharedResource() {
        _persisted.set(true);
    }

    /**
     * A new object leaves _persisted false. _hasLoadedSharedResource also stays false, so the
     * first getSharedResource still re-queries the reference by its entity id.
     */
    public DynamicContentSharedResource(DynamicContent dynamicContent, Resource resource, UnversionedReference<SharedResource> sharedResource) {
        _dynamicContent = dynamicContent;
        _resource = resource;
        _sharedResource = sharedResource;
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public UnversionedReference<SharedResource> getSharedResource() {
        // Synchronizing on the flag means only one thread performs the load. getAndSet makes it a
        // one-time attempt. On SQLException the error is logged, the flag stays set, and the old
        // reference is kept with no retry. If no row matches, queryForId returns null, and later
        // calls return null.
        synchronized (_hasLoadedSharedResource) {
            if (!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null) {
                // This monitor serializes the query with other code that locks
                // UnversionedReference.DATABASE_LOCK.
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    try {
                        _sharedResource = UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _sharedResource;
        } finally {
            _readLock.unlock();
        }
    }

    public File getSymbolicLinkFrom() {
        _readLock.lock();
        try {
            return _symbolicLinkFrom;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct() {
        // The flag is set first so shouldPostConstruct reports false from now on. This method
        // needs _sharedResourceUtils and _signalFactory to be injected already.
        _hasPostConstructed = true;
        if (_symbolicLinkFrom == null) {
            _symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
        }
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        // The delegate is created with a null argument. All four OperationOwner methods pass
        // straight through to it.
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
