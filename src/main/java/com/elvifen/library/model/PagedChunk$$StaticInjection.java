/*
 * Fills PagedChunk's two static @Inject fields from the object graph: attach resolves the
 * SignalFactory and PersistenceManager bindings, and inject stores their values.
 */
package com.elvifen.library.model;

import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for {@link PagedChunk}'s static members.
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        // Must run before any PagedChunk is built, since each instance's field initializer calls
        // _signalFactory.createSignal(), and before getDao, which uses _persistenceManager.
        PagedChunk._signalFactory = _signalFactory.get();
        PagedChunk._persistenceManager = _persistenceManager.get();
    }
}
