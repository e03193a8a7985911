/*
 * Caches ORM objects by class and id, and when a Persistent object that asks for it is newly
 * stored, injects its fields from the application graph and runs its post-construct hook.
 */
package com.elvifen.library.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

    @Inject ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        T obj = get(clazz, id);
        // Storing the instance that is already cached is skipped, so injection and the hook are
        // not repeated for it.
        if (obj != data) {
            super.put(clazz, id, data);

            if (data instanceof Persistent && ((Persistent)data).shouldPostConstruct()) {
                applicationGraph.inject(data);
                ((Persistent)data).postConstruct();
            }
        }
    }	

    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        T obj = get(clazz, id);
        if (obj != data) {
            super.put(clazz, id, data);
        }
    }
}
