package com.elvifen.library.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.ScrollPosition;
import com.elvifen.library.model.enums.EntityType;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.operation.OperationOwnerDelegate;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Model class for a collection join. This join represents a pairing between a collection (parent collection)
 * and a content element (entry), providing ordering via a string sort value along with some
 * metadata about the entry's relation to its parent collection.
 */
@SuppressWarnings("UnusedDeclaration")
@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {
    /**
     * Created on the first call from the static _persistenceManager, so static injection must have
     * run before any DAO access. Every later call returns that same instance.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }
        return _dao;
    }

    /**
     * Every DAO call on this table in this class is made while holding this monitor, as persist
     * and unpersist do.
     */
    public static final Object DATABASE_LOCK = new Object();

    // ---
    // Persistence related.
    // ---
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<CollectionElement, Integer> _dao = null;

    /**
     * @brief The collection that contains the content element we point to.
     */
    @DatabaseField(columnName = "collectionId", foreign = true, indexName = "contentQueryIndex", uniqueCombo = true)
    private Collection _collection;

    /**
     * @brief The identifier of the content element we point to.
     */
    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    /**
     * Stored next to the identifier so getContentElement can query by id plus type name.
     * isVersioned also switches on it.
     */
    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    /**
     * Together with _collection and _index this is a unique combination, so two rows may share a
     * collection and index only if their chunk ids differ.
     */
    @DatabaseField(columnName = "chunkId", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _chunkId;

    /**
     * @brief The index the content element exists in the parent collection.
     */
    @DatabaseField(columnName = "index", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _index;

    /**
     * The auto-generated database id.
     */
    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    private UnversionedReference<ContentElement> _unversionedContentElement = null;

    /**
     * The public constructor sets this for every type. For unversioned types, postConstruct uses
     * it to obtain the shared unversioned reference.
     */
    private ContentElement<?> _versionedContentElement = null;

    /**
     * Stays false until postConstruct runs; shouldPostConstruct reports the inverse.
     */
    private boolean _hasPostConstructed = false;

    /**
     * The read lock guards field reads. The write lock guards setters, unpersist and operation
     * registration.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;

    private Card _card = null;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * The public constructor sets the first two true because it is handed full objects. ORM-loaded
     * instances start false, so the getters replace the shell foreign objects on first access.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);

    /**
     * _persisted true means no write is pending. _unpersisted true means the row must not be
     * written, either because it was deleted or because it was built with persisted false. Such an
     * instance is marked clean by persist without any database call.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    @Inject
    EntityFactory _entityFactory;

    private boolean _isReady = false;

    private boolean _isPaywallShown = false;

    /**
     * Model use only. Should only be instantiated by the persistence and injection layers.
     */
    CollectionElement() {
        // An instance built by the ORM mirrors an existing row, so nothing is pending until a
        // setter clears this flag.
        _persisted.set(true);
    }

    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * This is a working CollectionElement.
     *
     * @param collection
     * @param contentElement
     * @param chunkId
     * @param index
     * @param sortValue
     * @param cardTemplate
     * @param persisted
     */
    public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
        _collection = collection;
        _versionedContentElement = contentElement;
        // Article, Banner and DynamicBanner supply getId() and Collection supplies getEntityId().
        // Any other type yields null.
        _contentElementIdentifier = getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement);

        _chunkId = chunkId;
        _index = index;

        _sortValue = sortValue;
        _cardTemplate = cardTemplate;
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);

        _unpersisted.set(!persisted);

        // A sideloaded element is kept aside so getContentElement returns it directly, without any
        // lookup.
        if (contentElement.isSideloaded()) {
            _sideloadedContentElement = contentElement;
        }
    }

    /**
     * @return boolean postConstruct should be called.
     */
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Return the right identifier from the content element.
     */
    private String getIdentifier(ContentElement element) {
        return element instanceof Article ? element.getId() :
                element instanceof Banner ? element.getId() :
                        element instanceof DynamicBanner ? element.getId() :
                                element instanceof Collection ? element.getEntityId() :
                                        null;
    }

    /**
     * Get the collection this collection element points to.
     *
     * @return
     */
    public Collection getCollection() {
        /**
         * Load the Collection from the database the first time we access it.
         */
        synchronized (_hasLoadedCollection) {
            // getAndSet inside the monitor makes the reload happen at most once, even if it fails.
            // After a SQLException the shell stays in place. If no row matches, queryForId yields
            // null and _collection becomes null.
            if (!_hasLoadedCollection.getAndSet(true)) {
                /**
                 * Post construct has not run so we have a foreign object instance that is a shell.
                 */
                if (_collection != null) {
                    // Collection's own lock serializes this query with other Collection DAO calls.
                    synchronized (Collection.DATABASE_LOCK) {
                        try {
                            _collection = Collection.getDao().queryForId(_collection.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                        }
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _collection;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the associated content element instance. For versioned content element types, we look
     * up a locally versioned representation. For unversioned content elements, we get the
     * unversioned representation.
     *
     * @return The associated ContentElement subclass entity, or null if a problem occurred.
     */
    public ContentElement<?> getContentElement() {
        // Checked before taking the lock. A sideloaded element bypasses both the versioned and the
        // unversioned lookup.
        if (_sideloadedContentElement != null) {
            return _sideloadedContentElement;
        }

        _readLock.lock();
        try {
            if (isVersioned()) {
                if (_versionedContentElement == null) {
                    // Cached after the first non-null result. A null result is queried again on
                    // the next call.
                    _versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
                }
                return _versionedContentElement;
            } else {
                UnversionedReference<ContentElement> reference = getUnversionedReference();
                return reference != null ? reference.getCurrent() : null;
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
            return null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true if this CollectionElement points to versioned content. Filtered collections and
     * views return false.
     */
    public boolean isVersioned() {
        _readLock.lock();
        try {
            // VIEW and FILTERED_COLLECTION count as unversioned, and VIEW also logs a warning.
            // Every other type is versioned.
            switch (_contentElementType) {
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    return false;
                case FILTERED_COLLECTION:
                    return false;
                default:
                    return true;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void setChunkId(int chunkId) {
        _writeLock.lock();
        try {
            _chunkId = chunkId;
            // Clearing _persisted marks the row dirty, so the next persist writes it.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public int getChunkId() {
        _readLock.lock();
        try {
            return _chunkId;
        } finally {
            _readLock.unlock();
        }
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public void setIndex(int index) {
        _writeLock.lock();
        try {
            _index = index;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Is the collection element viewable.
     *
     * @return
     */
    public boolean isViewable() {
        ContentElement<?> contentElement = getContentElement();
        // A null content element, as returned after a lookup failure, counts as viewable because
        // it is neither type.
        return (!(contentElement instanceof Banner) && !(contentElement instanceof DynamicBanner));
    }

    public int getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Get the sort value of this collection element in the collection.
     *
     * @return
     */
    public String getSortValue() {
        _readLock.lock();
        try {
            return _sortValue;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the CardTemplate, may be null.
     *
     * @return
     */
    public CardTemplate getCardTemplate() {
        /**
         * Load the CardTemplate from the database the first time we access it.
         */
        synchronized (_hasLoadedCardTemplate) {
            // Same once-only reload as getCollection. A failure keeps the shell, and a missing row
            // leaves null.
            if (!_hasLoadedCardTemplate.getAndSet(true)) {
                /**
                 * Post construct has not run so we have a foreign object instance that is a shell.
                 */
                if (_cardTemplate != null) {
                    synchronized (CardTemplate.DATABASE_LOCK) {
                        try {
                            _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                        }
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * @return
     * return an UnversionedReference instance
     */
    public UnversionedReference<ContentElement> getUnversionedReference() {
        // Cached once a lookup returns non-null. A failed or empty lookup leaves the field null
        // and is retried on the next call.
        if (_unversionedContentElement == null) {
            try {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }
        }

        return _unversionedContentElement;
    }

    /**
     * Runs on the injected executor. A SQLException is only logged at debug level and is not
     * reported to the caller.
     */
    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    public void resetScrollPosition() {
        // Moving between a non-null and a null position with forceSignal false dispatches no
        // changed signal. Only the stored value and the dirty flag change before the background
        // write.
        setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
        backgroundPersist();
    }

    /**
     * @param newPosition
     * @param sourceDescriptor The scroll descriptor that should be forwarded to observers.
     * @param forceSignal      If true always dispatch the changed signal, regardless of changes. If false, only dispatch the changed signal if
     *                         the scroll position is truly different.
     */
    public void setScrollPosition(ScrollPosition newPosition, NavigationController.ScrollDescriptor sourceDescriptor, boolean forceSignal) {
        /**
         * A null new position clears the scroll position. A non-null but invalid position is ignored.
         */
        if (newPosition != null && !newPosition.isValid()) {
            DpsLog.e(DpsLogCategory.MODEL, "Scroll position is invalid. Ignoring. %s", newPosition);
            return;
        }

        // A signal goes out only if forced, or if both positions are non-null and differ in their
        // interval index window. Changes to or from null, and changes within the same window, are
        // silent unless forced.
        boolean shouldForceSignal = forceSignal;

        _writeLock.lock();
        // Captured under the write lock, so the dispatched change reports the value actually
        // replaced.
        ScrollPosition oldPosition = _scrollPosition;
        try {
            if (_scrollPosition == null && newPosition == null) {
                /**
                 * Both null, no update necessary.
                 */
            } else if (_scrollPosition == null || newPosition == null) {
                /**
                 * Must update.
                 */
                _scrollPosition = newPosition;
                _persisted.set(false);
            } else if (!_scrollPosition.equals(newPosition)) {
                /**
                 * Both scroll positions are set and differ.
                 */
                shouldForceSignal |= !_scrollPosition.equalsIntervalIndexWindow(newPosition);
                _scrollPosition = newPosition;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        if (_versionedContentElement != null) {
            DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s", _versionedContentElement.getName(), _scrollPosition);
        } else {
            DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s",
                    _unversionedContentElement != null ? _unversionedContentElement.getEntityId() : _contentElementIdentifier, _scrollPosition);
        }

        if (shouldForceSignal) {
            // Dispatched after the write lock is released, so observers do not run while it is
            // held.
            _changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", oldPosition, newPosition, sourceDescriptor));
        }
    }

    /**
     * Get the scroll position or null.
     *
     * @return
     */
    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @param ready
     */
    public void setReady(boolean ready) {
        List<PropertyChange<CollectionElement>> changeList = null;

        if (ready != _isReady) {
            // The change list holds the old and new values. It is dispatched only when the value
            // actually changes.
            changeList = PropertyChange.createList(this, "isReady", _isReady, ready);
            _isReady = ready;
        }

        if (changeList != null && (!changeList.isEmpty())) {
            _changedSignal.dispatch(changeList);
        }
    }

    /**
     * @return
     */
    public boolean isReady() {
        return _isReady;
    }

    /**
     * @param paywallShown
     */
    public void setPaywallShown(boolean paywallShown) {
        List<PropertyChange<CollectionElement>> changeList = null;

        if (paywallShown != _isPaywallShown) {
            changeList = PropertyChange.createList(this, "isPaywallShown", _isPaywallShown, paywallShown);
            _isPaywallShown = paywallShown;
        }

        if (changeList != null && (!changeList.isEmpty())) {
            _changedSignal.dispatch(changeList);
        }
    }

    /**
     * @return
     */
    public boolean isPaywallShown() {
        return _isPaywallShown;
    }

    /**
     * Versioned elements never update. For unversioned ones the answer comes from the shared
     * reference.
     */
    public boolean canUpdate() {
        if (isVersioned()) {
            return false;
        }
        return getUnversionedReference().canUpdate();
    }

    /**
     * Finishes setting up the instance after construction.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // The changed signal exists only after this runs. Every dispatching setter relies on it.
        _changedSignal = _signalFactory.createSignal();

        /**
         * For unversioned content, share the single in-memory unversioned reference.
         */
        if (_versionedContentElement != null && !isVersioned()) {
            // Applies only to instances from the public constructor with an unversioned type.
            // ORM-loaded instances resolve the reference by identifier in getUnversionedReference.
            _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
        }

        /**
         * All scroll positions must be valid.
         */
        if (_scrollPosition != null) {
            // An invalid stored position is dropped on load without marking the row dirty. The
            // stored row keeps it until another change is persisted.
            if (!_scrollPosition.isValid()) {
                DpsLog.e(DpsLogCategory.MODEL, "We persisted an invalid scroll position to a CollectionElement. Clearing scroll position. %s", _scrollPosition);
                _scrollPosition = null;
            }
        }
    }

    private boolean shouldPersist() {
        // Elements of a search collection are never written or deleted. Elements with no
        // collection are.
        return _collection == null || !_collection.isSearch();
    }

    @Override
    public void persist() throws SQLException {
        if (shouldPersist()) {
            _readLock.lock();
            try {
                // getAndSet marks the row clean before writing, so concurrent calls write at most
                // once. If createOrUpdate throws, the row is marked dirty again so a later persist
                // writes it.
                if (!_persisted.getAndSet(true)) {
                    if (!_unpersisted.get()) {
                        synchronized (DATABASE_LOCK) {
                            try {
                                CollectionElement.getDao().createOrUpdate(this);
                            } catch (SQLException e) {
                                _persisted.set(false);
                                throw e;
                            }
                        }
                    }
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    public void unpersist() throws SQLException {
        if (shouldPersist()) {
            _writeLock.lock();
            try {
                // The delete runs at most once. Afterwards persist never writes, because
                // _unpersisted stays true.
                if (!_unpersisted.getAndSet(true)) {
                    synchronized (DATABASE_LOCK) {
                        CollectionElement.getDao().delete(this);
                    }

                    // nothing left to persist once deleted
                    _persisted.set(true);
                }
            } finally {
                _writeLock.unlock();
            }
        }
    }

    /**
     * @see com.elvifen.library.operation.OperationOwner#getCurrentStateChangingOperation()
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /**
     * @see com.elvifen.library.operation.OperationOwner#registerOperation(com.elvifen.library.operation.Operation)
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.operationComplete(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * @see OperationOwner#validateKey(com.elvifen.library.utils.ModificationKey)
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Called without the lock, unlike registerOperation and operationComplete.
        return _operationOwnerDelegate.validateKey(key);
    }

    public boolean isTopLevelCollection() {
        // Reads _collection directly, so a not-yet-loaded shell still counts as a parent.
        return _collection == null && _sideloadedContentElement == null;
    }
}
