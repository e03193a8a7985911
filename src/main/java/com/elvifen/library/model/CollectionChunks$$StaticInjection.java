/*
 * Sets the static SignalFactory shared by every CollectionChunks: attach requests its binding from
 * the Linker, and inject writes the resolved instance into the static field.
 */
package com.elvifen.library.model;

import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Adapter to static inject the fields of CollectionChunks.
 */
public final class CollectionChunks$$StaticInjection extends StaticInjection
{
    private Binding<SignalFactory> _signalFactory;
    
    public CollectionChunks$$StaticInjection()
    {
    }
    
    @Override
    public void attach(Linker linker)
    {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", CollectionChunks.class, getClass().getClassLoader());
    }
    
    @Override
    public void inject()
    {
        // This must run before any CollectionChunks is constructed, because its signal fields are
        // built from this factory in their initializers.
        CollectionChunks._signalFactory = _signalFactory.get();
    }
}
