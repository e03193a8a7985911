package com.elvifen.library.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.persistence.PersistenceManager;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Model class for a DynamicBannerSharedResource join. This join represents a pairing between a dynamic banner and a shared resource entity.
 */
@DatabaseTable
public class DynamicBannerSharedResource extends DynamicContentSharedResource {

    /**
     * This DAO and its cache are separate from any superclass DAO. It relies on
     * _persistenceManager having been injected statically.
     */
    public static Dao<DynamicBannerSharedResource, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(DynamicBannerSharedResource.class, Integer.class);
        }
        return _dao;
    }

    /**
     * A separate monitor that guards writes to this subclass's table.
     */
    public static final Object DATABASE_LOCK = new Object();

    // ---
    // Persistence related.
    //---
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<DynamicBannerSharedResource, Integer> _dao = null;

    /**
     * Model use only. Should only be instantiated by the persistence and injection layers.
     */
    DynamicBannerSharedResource() {}

    public DynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource mappedCta, UnversionedReference<SharedResource> sharedResource) {
        super(dynamicBanner, mappedCta, sharedResource);
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // Writes only when _persisted was false and _unpersisted is false. The flag is set
            // before the write and cleared again if the write fails, so a later call retries it.
            if (!_persisted.getAndSet(true)) {
                if (!_unpersisted.get()) {
                    synchronized (DATABASE_LOCK) {
                        try {
                            DynamicBannerSharedResource.getDao().createOrUpdate(this);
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
