/*
 * Stores links between an article and a shared resource in an ORMLite table. The DAO is built
 * lazily from the statically injected PersistenceManager, so that manager must be set before the
 * first getDao or persist call. persist writes while holding the inherited read lock and the
 * class-wide DATABASE_LOCK.
 */
package com.elvifen.library.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.persistence.PersistenceManager;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource {
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<ArticleSharedResource, Integer> _dao = null;
    /**
     * Serializes createOrUpdate calls on this table across all instances.
     */
    public final static Object DATABASE_LOCK = new Object();

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
        // Built on the first call and reused by later calls.
        if (_dao == null) {
            _dao =
                    _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }
        return _dao;
    }

    /**
     * No-argument constructor used by the injection adapter's get before it injects members.
     */
    ArticleSharedResource() {
    }

    public ArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> sharedResource) {
        super(article, resource, sharedResource);
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet makes a successful write happen at most once per instance. It is skipped if the
            // object was already unpersisted.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        // Clears the flag so that a later persist call can retry the failed write.
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
