/*
 * ORMLite table of join rows pairing a Layout with a CardTemplate, with one row per pair. Each
 * foreign reference is re-queried from its own DAO once, on the first getter call. postConstruct
 * subscribes to the card template's change signal, so a width or height change invalidates the
 * layout. persist writes the row at most once successfully, unless the object has been marked
 * unpersisted.
 */
package com.elvifen.library.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Layout;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class LayoutCardTemplate implements Persistent {
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<LayoutCardTemplate, Integer> _dao = null;

    /**
     * The DAO is created from the statically injected _persistenceManager on the first call and
     * cached after that. Static injection must therefore have run before any DAO use.
     */
    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
        }
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * Both foreign columns share the index name "queryIndex", which forms one composite index.
     * uniqueCombo rejects a duplicate layout/template pair.
     */
    @DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private Layout _layout;

    @DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private CardTemplate _cardTemplate;

    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    protected final Lock _readLock = _lock.readLock();

    protected final Lock _writeLock = _lock.writeLock();

    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

    private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);

    private AtomicBoolean _persisted = new AtomicBoolean(false);

    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Each change in the batch is checked on its own. For example, a list holding a width change
     * and a height change calls invalidate twice, and a list with only other property names calls
     * it not at all.
     */
    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CardTemplate>> data) {
            for (PropertyChange<CardTemplate> change : data) {
                if (change.getPropertyName().equals("width")
                        || change.getPropertyName().equals("height")) {
                    getLayout().invalidate();
                }
            }
        }
    };

    /**
     * Rows loaded by ORMLite start persisted, with both loaded flags false, so the getters fetch
     * the full Layout and CardTemplate on demand.
     */
    LayoutCardTemplate() {
        _persisted.set(true);
    }

    /**
     * The caller supplies full objects, so the loaded flags are set to skip any reload. _persisted
     * stays false so that persist will write.
     */
    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        _layout = layout;
        _cardTemplate = cardTemplate;
        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }

    public Layout getLayout() {
        // The unlocked check skips locking once the load is done. Under the write lock, getAndSet
        // lets only the first thread query. If the query fails, the error is logged and the flag
        // stays set, so the reference built from the row is kept and the load is never retried.
        if (!_hasLoadedLayout.get()) {
            _writeLock.lock();
            try {
                if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {
                    synchronized (Layout.DATABASE_LOCK) {
                        try {
                            _layout = Layout.getDao().queryForId(_layout.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                        }
                    }
                }
            } finally {
                _writeLock.unlock();
            }
        }
        // The read lock makes the return wait for any load still holding the write lock.
        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        if (!_hasLoadedCardTemplate.get()) {
            _writeLock.lock();
            try {
                // The same one-time load as getLayout, serialized on CardTemplate.DATABASE_LOCK.
                if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
                    synchronized (CardTemplate.DATABASE_LOCK) {
                        try {
                            _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                        }
                    }
                }
            } finally {
                _writeLock.unlock();
            }
        }
        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Calling getCardTemplate first ensures the handler attaches to the fully loaded template.
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet lets only one call write. If _unpersisted is set, the flag still turns
            // true but nothing is written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        // Resetting the flag lets a later persist call retry. The exception then
                        // goes to the caller.
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A class-wide monitor that persist holds around DAO writes for this table.
     */
    public static final Object DATABASE_LOCK = new Object();
}
