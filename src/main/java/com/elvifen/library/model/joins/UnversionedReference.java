/*
 * Keeps a persisted pointer from an entity id to two versions of an entity: the one in use and the
 * newest one known. It moves the pointer forward when an update is accepted. Setters change fields
 * under a read-write lock, mark the row dirty and dispatch property changes on a signal. Writes go
 * to the background executor, where persist writes only a dirty row. Versions read back from the
 * database are reloaded by id on first access. Update and visibility checks run as operations
 * owned through a delegate, and a registered check is reused. postConstruct has to run before any
 * setter that dispatches, since it creates the signal.
 */
package com.elvifen.library.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.operation.OperationOwnerDelegate;
import com.elvifen.library.operation.update.EntityUpdateCheckOperation;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Each instance is one row keyed by the entity id, with the two versions stored as foreign columns
 * and the auto-update flags as booleans; the visibility flag, the expiry timestamp and all lock
 * and load state live only in memory.
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent
{
    /**
     * Null until postConstruct creates it; every dispatch below depends on that having run.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;
    
    static @Inject PersistenceManager _persistenceManager;
    /**
     * Shared by all instances and created lazily by getDao.
     */
    static Dao<UnversionedReference, String> _dao = null;
    
    /**
     * Requires the static PersistenceManager to be injected first; the first call creates the DAO
     * and later calls return the same one.
     */
    public static Dao<UnversionedReference, String> getDao() throws SQLException
    {
        if (_dao == null)
        {           
            _dao = _persistenceManager.createDao(UnversionedReference.class);     
        }
        
        return _dao;
    }
    
    /**
     * One monitor for every instance, so createOrUpdate calls from different references never run
     * at the same time.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    @DatabaseField(columnName="forceAutoUpdate")
    private boolean _forceAutoUpdate = false;
    /**
     * Not a database field: setUpdateCompleted clears it without a signal or a dirty mark, and an
     * instance read from the database starts with it false.
     */
    private boolean _tryAutoVisibilityUpdate = false;
    /**
     * Held in memory only; -1 is the value before any setter call, and
     * setVisibilityExpireTimestamp neither dirties the row nor signals.
     */
    private long _visibilityExpireTimestamp = -1;
    private boolean _hasPostConstructed = false;
    
    /* LOCKS */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    
    /**
     * False means a foreign field may hold only what the database row gave it, so the first
     * getCurrent or getLatest reloads the full entity by id; the two-argument constructor sets
     * both true because it is given full objects.
     */
    private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
    
    /**
     * Cleared by every change to a stored field and set again by persist when it claims the write;
     * true means nothing is waiting to be written.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * While true, persist writes nothing even if the row is dirty.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    
    // Dependency Injection
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    
    @Inject OperationFactory _operationFactory;
    
    private final OperationOwnerDelegate _operationOwnerDelegate = 
            new OperationOwnerDelegate(null);
    
    /**
     * Guards finding or creating check operations, so two callers cannot both see none registered
     * and each start a new one.
     */
    protected final Object _updateCheckLock = new Object();
    
    /**
     * False only for a reference built with a search collection as its current version; persist
     * then does nothing.
     */
    private final boolean _shouldPersist;
    
    // --------------------------------------------------------------------------
    // Database Fields
    // --------------------------------------------------------------------------
    
    @DatabaseField(columnName="entityId", id=true)
    protected String _id;
    
    /**
     * Current and latest start as the same object in the two-argument constructor, and update
     * copies latest into current.
     */
    @DatabaseField(columnName="currentVersion", foreign=true)
    private T _currentVersion;
    
    @DatabaseField(columnName="latestVersion", foreign=true)
    private T _latestVersion;
    
    @DatabaseField(columnName="tryAutoUpdate")
    private boolean _tryAutoUpdate;

    /**
     * Used when an instance is built by injection or read back from the database; it counts as
     * already written, and its versions are loaded lazily because the load flags stay false.
     */
    UnversionedReference() 
    {
        this._persisted.set(true);
        
        this._shouldPersist = true;
    }
    
    /**
     * Builds a reference that is not yet written: _persisted stays false, so the backgroundPersist
     * in postConstruct stores it, unless its current version is a search collection.
     */
    public UnversionedReference(String id, T current)
    {
        this._id = id;
        
        this._currentVersion = current;
        this._latestVersion = current; 
        
        this._tryAutoUpdate = false;
        this._forceAutoUpdate = false;
        this._tryAutoVisibilityUpdate = false;
        
        this._shouldPersist = assignShouldPersist();
        
        this._hasLoadedCurrent.set(true);
        this._hasLoadedLatest.set(true);
    }
    
    /**
     * A search collection is kept out of the database; every other current value, null included,
     * is stored.
     */
    private boolean assignShouldPersist()
    {
        if (_currentVersion instanceof Collection && ((Collection) _currentVersion).isSearch()) 
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public String getEntityId() 
    {
        _readLock.lock();
        
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    @SuppressWarnings("unchecked")
    public T getCurrent()
    {
        // This is on a different lock!
        synchronized (_hasLoadedCurrent)
        {
            // getAndSet makes the reload happen once; a failed query is logged and not retried, so
            // the field keeps the object the row produced. The flag's own monitor serializes the
            // reload, separate from the read-write lock.
            if (!_hasLoadedCurrent.getAndSet(true))
            {
                if (_currentVersion != null)
                { 
                    try
                    {
                        // queryForId uses the id and type held by the loaded object to fetch the
                        // full entity.
                        this._currentVersion = (T)Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
                    }
                    catch(SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
                    }
                }
            }
        }
        
        _readLock.lock();
        
        try
        {
            return _currentVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    @SuppressWarnings("unchecked")  
    public T getLatest()
    {
     // This is on a different lock!
        synchronized (_hasLoadedLatest)
        {
            // Same once-only reload as getCurrent, for the latest version.
            if (!_hasLoadedLatest.getAndSet(true))
            {
                if (_latestVersion != null)
                {
                    try
                    {
                    this._latestVersion = (T)Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
                    }
                    catch(SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
                    }
                }
            }
        }
        
        _readLock.lock();
        
        try
        {
            return _latestVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean shouldTryAutoUpdate()
    {
        _readLock.lock();
        
        try
        {
            return _tryAutoUpdate;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public void setTryAutoUpdate(boolean shouldTryAutoUpdate)
    {
        boolean changed = false;
        
        // mark dirty. let the persistence manager do it
        _writeLock.lock();
        
        try
        {
            // Only a real change dirties the row and signals; setting the same value again does
            // nothing.
            if (_tryAutoUpdate != shouldTryAutoUpdate)
            {
                this._tryAutoUpdate = shouldTryAutoUpdate;
                _persisted.set(false);
                
                changed = true;
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        
        // Dispatched after the lock is released; the old value is the negation of the new one
        // because the field flipped, e.g. false to true reports false then true.
        if (changed)
        {
            _changedSignal.dispatch(PropertyChange.createList(this, 
                "tryAutoUpdate", 
                !_tryAutoUpdate,
                _tryAutoUpdate));
        }
    }
    
    public boolean shouldForceAutoUpdate() 
    {
        _readLock.lock();
        
        try
        {
            return _forceAutoUpdate;
        }
        finally
        {
            _readLock.unlock();
        }        
    }
    
    public void setForceAutoUpdate(boolean shouldForceAutoUpdate) 
    {
        // A null current version is allowed; only a sideloaded one blocks the change.
        T current = getCurrent();
        
        // Cannot force an auto update for sideloaded entities.
        if (current == null || !current.isSideloaded())
        {
            // Dirties the row but neither signals nor schedules a write; the change is stored by
            // the next persist.
            _writeLock.lock();
            
            this._forceAutoUpdate = shouldForceAutoUpdate;
            _persisted.set(false);
            
            _writeLock.unlock();
        }
    }
    
    public boolean shouldTryAutoVisibilityUpdate()
    {
        _readLock.lock();
        
        try
        {
            return _tryAutoVisibilityUpdate;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate)
    {
        // mark dirty. let the persistence manager do it
        _writeLock.lock();
        
        // The field lives only in memory, yet the row is marked dirty, so the next persist writes
        // the stored fields again.
        this._tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
        _persisted.set(false);
        
        _writeLock.unlock();
    }
    
    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() 
    {
        return _changedSignal;
    }
    
    /**
     * Compares by equals, so two distinct but equal objects count as the same version; getCurrent
     * must not return null here.
     */
    public boolean canUpdate()
    {
        return !getCurrent().equals(getLatest());
    }
    
    @SuppressWarnings("unchecked")  // only collections can be pinned
    public void update(boolean userAcknowledged)
    {
        // Goes ahead if the user acknowledged it, the current version is not a Collection, or its
        // pin state is NONE; e.g. a pinned collection with userAcknowledged false is left as it
        // is.
        if (userAcknowledged || !(_currentVersion instanceof Collection) || 
            ((FilteredCollection)_currentVersion).isPinStateSet(FilteredCollection.PinState.NONE))
        {
            _writeLock.lock();
            
            try
            {
                // Checked under the write lock, so a concurrent setLatest cannot change the answer
                // before the swap.
                if (canUpdate())
                {
                    T oldValue = _currentVersion;
                    
                    _currentVersion = _latestVersion;
                    
                    _persisted.set(false);
                    
                    _changedSignal.dispatch(PropertyChange.createList(this, 
                            "currentVersion", 
                            oldValue,
                            _currentVersion));
                    // Scheduled while the write lock is held; the task's persist waits for the
                    // read lock until this method returns.
                    backgroundPersist();
                }
            }
            finally
            {
                _writeLock.unlock();
            }           
        }
    }
    
    /**
     * latest must not be null. Nothing happens unless it differs by equals, or its self href
     * differs in value from the stored one's.
     */
    public void setLatest(T latest)
    {
        // Holding the write lock, this thread can still take the read lock inside getLatest and
        // getCurrent, since the lock is reentrant.
        _writeLock.lock();
        
        try 
        {
            // E.g. an equal entity whose self href changed from one value to another still
            // proceeds, as does one whose href became null while the stored one had a value.
            if (!latest.equals(getLatest()) || (latest.getSelfHref() == null
                    ? getLatest().getSelfHref() != null
                    : !latest.getSelfHref().equals(getLatest().getSelfHref())))
            {
                T oldValue = getLatest();
                
                this._latestVersion = latest;
                _persisted.set(false);
                
                // we want to ensure we at least have a current value for the reference - if we have no current value, pick one
                if (!getLatest().isShell() && getCurrent().isShell()) 
                {
                    // Latest has real content and current is only a shell, so current takes latest
                    // at once, the auto-update flags are cleared and only a currentVersion change
                    // is signaled.
                    T oldCurrent = _currentVersion;
                    this._currentVersion = _latestVersion;
                    setUpdateCompleted();
                    _changedSignal.dispatch(PropertyChange.createList(this, 
                            "currentVersion", 
                            oldCurrent,
                            _currentVersion));
                }
                // if an auto update is requested, update current immediately
                // tryAutoUpdate does not apply to shared resources
                else if (_tryAutoVisibilityUpdate || _forceAutoUpdate || 
                        (!(_currentVersion instanceof SharedResource) && _tryAutoUpdate)) 
                { 
                    // Flags are cleared first, then update(true) skips the pin check and moves
                    // current to latest, signaling currentVersion.
                    setUpdateCompleted();
                    update(true);                
                }
                else
                {
                    // No auto update wanted, so only the new latest is announced and current stays
                    // until update is called.
                    _changedSignal.dispatch(PropertyChange.createList(this, 
                            "latestVersion", 
                            oldValue,
                            _latestVersion));
                }
                
                // When update ran it already queued a write; whichever task runs second finds
                // _persisted set and writes nothing unless the row was dirtied again.
                backgroundPersist();
            }
        }
        finally
        {
            _writeLock.unlock();
        }        
    }
    
    public void setVisibilityExpireTimestamp(long expireTimestamp)
    {
        _writeLock.lock();
        
        this._visibilityExpireTimestamp = expireTimestamp;
        
        _writeLock.unlock();
    }
    
    public long getVisibilityExpireTimestamp()
    {
        _readLock.lock();
        
        try
        {
            return _visibilityExpireTimestamp;
        }
        finally
        {
            _readLock.unlock();
        }
    }    
    
    /**
     * Treats the reference as not a top-level collection and forces no visibility check.
     */
    public EntityUpdateCheckOperation checkForUpdate()
    {
        return checkForUpdate(false, false);
    }
    
    @SuppressWarnings("unchecked")
    public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityCheck) 
    {
        synchronized (_updateCheckLock)
        {
            EntityUpdateCheckOperation updateCheck = null;
            // Any registered EntityUpdateCheckOperation is returned as is, whichever kind it is,
            // so callers share one check in flight.
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            
            for (Operation<?> op : currentOperations.values())
            {
                if (op instanceof EntityUpdateCheckOperation)
                {
                    updateCheck = (EntityUpdateCheckOperation)op;
                    break;
                }
            }
            
            if (updateCheck == null) 
            {
                Operation<?> op = null;
                // The kind of check follows the current version's type: Publication, then
                // FilteredCollection, then a generic entity check; only the collection check takes
                // the two flags.
                if (getCurrent() instanceof Publication)
                {
                    op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>)this);
                }
                else if (getCurrent() instanceof FilteredCollection)
                {
                    op = _operationFactory.createCollectionUpdateCheckOperation(
                            (UnversionedReference<FilteredCollection>)this,
                            isTopLevelCollection,
                            forceVisibilityCheck);
                }
                else 
                { 
                    op = _operationFactory.createEntityUpdateCheckOperation(this); 
                }
                
                try 
                {
                    // Started on the background executor before being returned; a
                    // DoubleStartException is logged and the operation is still returned.
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                
                updateCheck = (EntityUpdateCheckOperation)op;    
            }
            
            return updateCheck;
        } 
    }
    
    public EntityUpdateCheckOperation checkForVisibility()
    {
        synchronized (_updateCheckLock)
        {
            EntityUpdateCheckOperation visibilityCheck = null;

            // Returns null for anything but a FilteredCollection. The operation is resumed rather
            // than started, whether it was found registered or just created.
            if (getCurrent() instanceof FilteredCollection)
            {
                Operation<?> op = getOrCreateCollectionVisibilityCheckOperation();
                op.resume();
                visibilityCheck = (EntityUpdateCheckOperation)op;
            }
            
            return visibilityCheck;
        }
    }
    
    @SuppressWarnings("unchecked")
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation()
    {
        // Nested synchronized on the same monitor is reentrant, so calling this from
        // checkForVisibility does not block.
        synchronized (_updateCheckLock)
        {
            // check for an existing operation on this entity
            EntityUpdateCheckOperation visibilityCheck = null;
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            
            for (Operation<?> op : currentOperations.values())
            {
                if (op instanceof EntityUpdateCheckOperation)
                {
                    visibilityCheck = (EntityUpdateCheckOperation)op;
                    break;
                }
            }

            // there wasn't one, so create one
            if (visibilityCheck == null)
            {
                // Created but not started here; checkForVisibility resumes it.
                visibilityCheck = _operationFactory.createCollectionVisibilityCheckOperation((UnversionedReference<FilteredCollection>)this);
            }
            
            return visibilityCheck;
        }
    }

    public void setUpdateCompleted()
    {
        _writeLock.lock();
        
        try
        {
            // Each flag that was set is cleared and signaled with true as the old value; a flag
            // already false gives no signal and no dirty mark.
            if (_tryAutoUpdate)
            {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this, 
                    "tryAutoUpdate", 
                    true,
                    _tryAutoUpdate));
                _persisted.set(false);
            }
            if (_forceAutoUpdate)
            {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this, 
                    "forceAutoUpdate", 
                    true,
                    _forceAutoUpdate));
                _persisted.set(false);
            }
            if (_tryAutoVisibilityUpdate)
            {
                _tryAutoVisibilityUpdate = false;                
            }                
        }
        finally
        {
            _writeLock.unlock();
        }       
    }
    
    /* --------------------------------------------------------------------------
     * Global Handling
     * --------------------------------------------------------------------------
     */
    
    @Override
    public boolean shouldPostConstruct() 
    { 
        // True until postConstruct runs, so setup happens once per instance.
        return (!_hasPostConstructed);
    }
    
    @Override
    public void postConstruct() 
    {
        _hasPostConstructed = true;
        // The signal is created before anything that might dispatch on it.
        _changedSignal = _signalFactory.createSignal();
        
        // Registers this object in the DAO's ModelObjectCache under its entity id; a failure is
        // only logged and the write below is still scheduled.
        try
        {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(
                    UnversionedReference.class, getEntityId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "Failed to add an UnversionedReference to the " +
                    "ModelObjectCache");
        }
        
        // For an instance from the no-argument constructor _persisted is already true, so this
        // write does nothing until a setter dirties the row.
        backgroundPersist();
    }
    
    /**
     * The read lock is held during the write, so setters wait until it finishes. If createOrUpdate
     * throws, the dirty flag is set again, so the next call rewrites the row.
     */
    @Override
    public void persist() throws SQLException
    {
        // Skipped entirely for search collections.
        if (_shouldPersist)
        {
            _readLock.lock();
            
            try
            {
                // getAndSet claims the dirty state, so of two concurrent callers, both holding the
                // read lock, only one writes.
                if (!_persisted.getAndSet(true) && 
                    !_unpersisted.get())
                {
                    synchronized(DATABASE_LOCK)
                    {
                        try
                        {
                            getDao().createOrUpdate(this);
                        }
                        catch (SQLException e)
                        {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                    DpsLog.d(DpsLogCategory.DATABASE, 
                             "%s %s@%x persisted.", 
                             getClass().getSimpleName(),
                             _id,
                             hashCode());
                }
            }
            finally
            {
                _readLock.unlock();
            }
        }
    }
    
    /**
     * Each call queues a separate task; SQL errors are logged there and never reach the caller.
     */
    public void backgroundPersist()
    {
        _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        UnversionedReference.this.persist();
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, 
                                "Unable to persist content [%s]", this);
                    }
                }
            });
    }    
    
    /**
     * All operation bookkeeping is forwarded to the delegate; checkForUpdate and
     * getOrCreateCollectionVisibilityCheckOperation search this map for a check to reuse.
     */
    public Map<String, Operation<?>> getCurrentOperations() 
    {
        return _operationOwnerDelegate.getCurrentOperations();
    }
    
    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }
    
    @Override
    public void registerOperation(Operation<?> operation) 
    {
        _operationOwnerDelegate.registerOperation(operation);
    }
    
    @Override
    public void operationComplete(Operation<?> completedOperation) 
    {
        _operationOwnerDelegate.operationComplete(completedOperation);
    }
    
    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }
}
