package com.elvifen.library.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EdgeAuthToken;
import com.elvifen.library.model.enums.EntityType;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.operation.OperationOwnerDelegate;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base of every delivery-service entity (publication, collection, article, layout, ...). It holds
 * the columns every entity table shares, the read/write lock, the persisted flag, the change
 * signal and the operation bookkeeping.
 *
 * The id of a row is the entity's type, "::::" and its self href, e.g.
 * "Article::::/publication/p1/article/a1;version=2?deviceSegment=phone_android". A foreign column
 * typed Entity (UnversionedReference) comes back from ORMLite as a plain Entity holding only that
 * id, so getType() reads the type back from the prefix, and queryForId(id, type) loads the full row.
 *
 * @param <T> the concrete entity type, used for the change signal.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent
{
    /**
     * Separates the type from the self href in ids.
     */
    public static final String ID_DELIMITER = "::::";

    // --------------------------------------------------------------------------
    // Dependency Injection
    // --------------------------------------------------------------------------

    @Inject OperationFactory _operationFactory;

    @Inject BackgroundExecutor _executor;

    @Inject SignalFactory _signalFactory;

    @Inject EntityFactory _entityFactory;

    // --------------------------------------------------------------------------
    // Database Fields
    // --------------------------------------------------------------------------

    @DatabaseField(columnName = "id", id = true)
    protected String _id;

    @DatabaseField(columnName = "entityId")
    protected String _entityId;

    @DatabaseField(columnName = "name")
    protected String _name;

    @DatabaseField(columnName = "version")
    protected String _version;

    /**
     * The entity id of the owning publication, e.g. "urn:p1". getPublication looks the
     * publication's UnversionedReference up by it.
     */
    @DatabaseField(columnName = "publicationId")
    protected String _publicationId;

    @DatabaseField(columnName = "selfHref")
    protected String _selfHref;

    @DatabaseField(columnName = "latestVersionHref")
    protected String _latestVersionHref;

    @DatabaseField(columnName = "isShell")
    protected boolean _isShell;

    @DatabaseField(columnName = "isSideloaded")
    protected boolean _isSideloaded;

    @DatabaseField(columnName = "published")
    protected Date _published;

    @DatabaseField(columnName = "created")
    protected Date _created;

    @DatabaseField(columnName = "modified")
    protected Date _modified;

    /**
     * The edge auth token is kept in four columns so it survives a restart until it expires.
     */
    @DatabaseField(columnName = "edgeAuthToken")
    protected String _edgeAuthTokenValue;

    @DatabaseField(columnName = "edgeAuthTokenTimestamp")
    protected long _edgeAuthTokenTimestamp;

    @DatabaseField(columnName = "edgeAuthTokenDuration")
    protected long _edgeAuthTokenDuration;

    @DatabaseField(columnName = "edgeAuthTokenScope")
    protected String _edgeAuthTokenScope;

    // --------------------------------------------------------------------------
    // Runtime state
    // --------------------------------------------------------------------------

    /**
     * Built from the columns on first use; replaced by setEdgeAuthToken.
     */
    private EdgeAuthToken _edgeAuthToken;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * False means there are unsaved changes. Rows loaded from the database start true, entities
     * built from a descriptor start false so their first persist writes them.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(true);

    protected boolean _hasPostConstructed = false;

    /**
     * Created in postConstruct, since _signalFactory is injected after construction.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * Guards the find-or-start step of refresh(), so concurrent callers share one operation.
     */
    protected final Object _refreshLock = new Object();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    // --------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------

    /**
     * Used by ORMLite for database loads (and for the id-only objects of foreign columns).
     */
    protected Entity()
    {
    }

    protected Entity(EntityDescriptor desc)
    {
        _selfHref = desc.selfHref;
        _id = getType() + ID_DELIMITER + desc.selfHref;
        _entityId = desc.entityId;
        _name = desc.name;
        _version = desc.version;
        _publicationId = toPublicationEntityId(desc.publicationId);
        _isShell = desc.isShell != null && desc.isShell;
        _isSideloaded = desc.isSideloaded;
        _published = desc.published;
        _created = desc.created;
        _modified = desc.modified;
        _latestVersionHref = getLatestVersionHrefFromDesc(desc);

        if (desc.edgeAuthToken != null && desc.edgeAuthTokenTimestamp != null && desc.edgeAuthTokenDuration != null)
        {
            assignEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp,
                    desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
        }

        _persisted.set(false);
    }

    /**
     * Publication ids are kept as the publication's entity id, e.g. "p1" is stored as "urn:p1".
     */
    private static String toPublicationEntityId(String publicationId)
    {
        if (publicationId == null || publicationId.startsWith("urn:"))
        {
            return publicationId;
        }
        return "urn:" + publicationId;
    }

    private static String getLatestVersionHrefFromDesc(EntityDescriptor desc)
    {
        if (desc.links != null)
        {
            LinkDescriptor latest = desc.links.get("latestVersion");
            if (latest != null)
            {
                return latest.href;
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------
    // Database access
    // --------------------------------------------------------------------------

    /**
     * Loads an entity by id and type name ("Publication", "Collection", "Article", ...). Content
     * types go through ContentElement.queryById, which checks the object cache first. Returns
     * null for an unknown type or a missing row.
     */
    public static Entity<?> queryForId(String id, String type) throws SQLException
    {
        if (id == null || type == null)
        {
            return null;
        }

        switch (type)
        {
            case "Publication":
                synchronized (Publication.DATABASE_LOCK)
                {
                    return Publication.getDao().queryForId(id);
                }
            case "Layout":
                synchronized (Layout.DATABASE_LOCK)
                {
                    return Layout.getDao().queryForId(id);
                }
            case "CardTemplate":
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    return CardTemplate.getDao().queryForId(id);
                }
            case "SharedResource":
                synchronized (SharedResource.DATABASE_LOCK)
                {
                    return SharedResource.getDao().queryForId(id);
                }
            default:
                return ContentElement.queryById(id, type);
        }
    }

    /**
     * The dao of the concrete type. Only concrete entity classes have one.
     */
    protected Dao<T, String> getInternalDao() throws SQLException
    {
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a dao from the base class: Entity");
        return null;
    }

    /**
     * The lock shared by all rows of the concrete type.
     */
    protected Object getDatabaseLock()
    {
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from the base class: Entity");
        return null;
    }

    /**
     * Writes the row when there are unsaved changes. The dirty flag is cleared before the write
     * and set again if the write fails, so the next call retries it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void persist() throws SQLException
    {
        _readLock.lock();
        try
        {
            if (!_persisted.getAndSet(true))
            {
                synchronized (getDatabaseLock())
                {
                    try
                    {
                        getInternalDao().createOrUpdate((T) this);
                    }
                    catch (SQLException e)
                    {
                        _persisted.set(false);
                        throw e;
                    }
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Runs persist() on the injected executor. SQL failures are logged, not rethrown.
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
                    Entity.this.persist();
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entity [%s]", Entity.this);
                }
            }
        });
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    /**
     * Runs once after injection, for new entities (EntityFactory) and database loads
     * (ModelObjectCache.put).
     */
    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    // --------------------------------------------------------------------------
    // Contract of the concrete types
    // --------------------------------------------------------------------------

    /**
     * The type name, the prefix of the id. Concrete types return a constant.
     */
    public String getType()
    {
        String id = _id;
        if (id != null)
        {
            int index = id.indexOf(ID_DELIMITER);
            if (index > 0)
            {
                return id.substring(0, index);
            }
        }
        return null;
    }

    /**
     * Parses a delivery-service document of this entity's type. Types that are not fetched as
     * documents return null.
     */
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        return null;
    }

    /**
     * Takes the common fields from the descriptor; null values leave fields unchanged. Any change
     * marks the entity unsaved. Unless suppressed, the changes are dispatched on the change signal
     * after the lock is released; subclasses pass true and dispatch their own combined list.
     */
    @SuppressWarnings("unchecked")
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
    {
        final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

        _writeLock.lock();
        try
        {
            // The entity id names the entity across versions, so only a missing one is filled.
            if (desc.entityId != null && _entityId == null)
            {
                changes.add(new PropertyChange<T>((T) this, "entityId", _entityId, desc.entityId, caller));
                _entityId = desc.entityId;
            }
            if (desc.name != null && !desc.name.equals(_name))
            {
                changes.add(new PropertyChange<T>((T) this, "name", _name, desc.name, caller));
                _name = desc.name;
            }
            if (desc.version != null && !desc.version.equals(_version))
            {
                changes.add(new PropertyChange<T>((T) this, "version", _version, desc.version, caller));
                _version = desc.version;
            }
            String publicationId = toPublicationEntityId(desc.publicationId);
            if (publicationId != null && !publicationId.equals(_publicationId))
            {
                changes.add(new PropertyChange<T>((T) this, "publicationId", _publicationId, publicationId, caller));
                _publicationId = publicationId;
            }
            if (desc.isShell != null && desc.isShell != _isShell)
            {
                changes.add(new PropertyChange<T>((T) this, "isShell", _isShell, desc.isShell, caller));
                _isShell = desc.isShell;
            }
            if (desc.published != null && !desc.published.equals(_published))
            {
                changes.add(new PropertyChange<T>((T) this, "published", _published, desc.published, caller));
                _published = desc.published;
            }
            if (desc.created != null && !desc.created.equals(_created))
            {
                changes.add(new PropertyChange<T>((T) this, "created", _created, desc.created, caller));
                _created = desc.created;
            }
            if (desc.modified != null && !desc.modified.equals(_modified))
            {
                changes.add(new PropertyChange<T>((T) this, "modified", _modified, desc.modified, caller));
                _modified = desc.modified;
            }
            String latestVersionHref = getLatestVersionHrefFromDesc(desc);
            if (latestVersionHref != null && !latestVersionHref.equals(_latestVersionHref))
            {
                changes.add(new PropertyChange<T>((T) this, "latestVersionHref", _latestVersionHref, latestVersionHref, caller));
                _latestVersionHref = latestVersionHref;
            }
            if (desc.edgeAuthToken != null && desc.edgeAuthTokenTimestamp != null && desc.edgeAuthTokenDuration != null
                    && !desc.edgeAuthToken.equals(_edgeAuthTokenValue))
            {
                // The token is not a property listeners follow, so it adds no change entry.
                assignEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp,
                        desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
                _persisted.set(false);
            }

            if (!changes.isEmpty())
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        if (!changes.isEmpty() && !suppressChangeSignal && _changedSignal != null)
        {
            _changedSignal.dispatch(changes);
        }
        return changes;
    }

    /**
     * True when the descriptor describes this very row: same type and self href, which for
     * versioned entities also means the same version. A versioned entity's shell made from its
     * name alone (no version yet, asked for by the unversioned href) is the same as whatever
     * version the server answers for that entity, so a refresh fills it in place.
     */
    public boolean isSame(EntityDescriptor descriptor)
    {
        if (descriptor != null && isShell() && getVersion() == null && getEntityId() != null && isVersioned())
        {
            return getEntityId().equals(descriptor.entityId);
        }
        return descriptor != null && Objects.equal(getId(), getType() + ID_DELIMITER + descriptor.selfHref);
    }

    /**
     * True when the descriptor brings nothing that needs a new version of this entity. The base
     * only accepts the same row; types override it to compare their own fields.
     */
    public boolean isSimilar(EntityDescriptor descriptor)
    {
        return isSame(descriptor);
    }

    /**
     * Publications, collections and shared resources are followed through an UnversionedReference
     * that always points at their latest version; the other types are addressed by version.
     */
    public boolean isVersioned()
    {
        EntityType type = EntityType.parse(this);
        return type != EntityType.PUBLICATION && type != EntityType.VIEW
                && type != EntityType.FILTERED_COLLECTION && type != EntityType.SHARED_RESOURCE;
    }

    /**
     * Returns the running refresh of this entity or starts a new one.
     */
    public EntityRefreshOperation refresh()
    {
        synchronized (_refreshLock)
        {
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof EntityRefreshOperation)
            {
                return (EntityRefreshOperation) op;
            }

            EntityRefreshOperation operation = _operationFactory.createEntityRefreshOperation(this);
            try
            {
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return operation;
        }
    }

    // --------------------------------------------------------------------------
    // Getters
    // --------------------------------------------------------------------------

    public String getId()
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

    public String getEntityId()
    {
        _readLock.lock();
        try
        {
            return _entityId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getName()
    {
        _readLock.lock();
        try
        {
            return _name;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getVersion()
    {
        _readLock.lock();
        try
        {
            return _version;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getPublicationId()
    {
        _readLock.lock();
        try
        {
            return _publicationId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSelfHref()
    {
        _readLock.lock();
        try
        {
            return _selfHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref()
    {
        _readLock.lock();
        try
        {
            return _latestVersionHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Boolean isShell()
    {
        _readLock.lock();
        try
        {
            return _isShell;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded()
    {
        _readLock.lock();
        try
        {
            return _isSideloaded;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getPublished()
    {
        _readLock.lock();
        try
        {
            return _published;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getCreated()
    {
        _readLock.lock();
        try
        {
            return _created;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getModified()
    {
        _readLock.lock();
        try
        {
            return _modified;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * The last token received for this entity, or null. Validity (expiry, scope) is judged by
     * the caller.
     */
    public EdgeAuthToken getEdgeAuthToken()
    {
        _readLock.lock();
        try
        {
            if (_edgeAuthToken == null && _edgeAuthTokenValue != null)
            {
                _edgeAuthToken = new EdgeAuthToken(_edgeAuthTokenValue, _edgeAuthTokenTimestamp,
                        _edgeAuthTokenDuration, _edgeAuthTokenScope);
            }
            return _edgeAuthToken;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Stores the token and marks the entity unsaved; callers persist afterwards.
     */
    public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken)
    {
        _writeLock.lock();
        try
        {
            assignEdgeAuthToken(edgeAuthToken);
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    private void assignEdgeAuthToken(EdgeAuthToken edgeAuthToken)
    {
        _edgeAuthToken = edgeAuthToken;
        _edgeAuthTokenValue = edgeAuthToken == null ? null : edgeAuthToken.token;
        _edgeAuthTokenTimestamp = edgeAuthToken == null ? 0 : edgeAuthToken.timestamp;
        _edgeAuthTokenDuration = edgeAuthToken == null ? 0 : edgeAuthToken.duration;
        _edgeAuthTokenScope = edgeAuthToken == null ? null : edgeAuthToken.scope;
    }

    /**
     * The reference of the publication this entity belongs to. A publication without a stored
     * reference gets one pointing at itself; other entities fall back to the publication being
     * viewed.
     */
    @SuppressWarnings("unchecked")
    public UnversionedReference<Publication> getPublication()
    {
        UnversionedReference<Publication> reference = null;
        String publicationId = getPublicationId();
        if (publicationId == null && this instanceof Publication)
        {
            publicationId = getEntityId();
        }

        if (publicationId != null)
        {
            synchronized (UnversionedReference.DATABASE_LOCK)
            {
                try
                {
                    reference = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(publicationId);
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the publication reference of %s", this);
                }
            }
        }

        if (reference == null)
        {
            if (this instanceof Publication)
            {
                reference = _entityFactory.getOrCreateUnversionedReference(publicationId, (Publication) this);
            }
            else
            {
                reference = MainApplication.getPublication();
            }
        }
        return reference;
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal()
    {
        return _changedSignal;
    }

    // --------------------------------------------------------------------------
    // OperationOwner
    // --------------------------------------------------------------------------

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
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    @Override
    public String toString()
    {
        return "[" + getClass().getSimpleName() + " " + _id + "]";
    }
}
