/*
 * Fills the FileUtils field of a CollectionPurgeOperation that its own constructor already built,
 * then passes the same object to the members binding of AbstractPurgeOperation so that inherited
 * fields are injected too. The Linker must call attach before injectMembers, because both binding
 * fields stay null until attach runs.
 */
package com.elvifen.library.operation.purge;

import com.elvifen.library.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CollectionPurgeOperation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting annotated fields ({@link #injectMembers(CollectionPurgeOperation)})
 * <li>Delegating to the superclass at {@link AbstractPurgeOperation}
 * </ul>
 * 
 */
public final class CollectionPurgeOperation$$InjectAdapter
    extends Binding<CollectionPurgeOperation>
    implements MembersInjector<CollectionPurgeOperation>
{
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public CollectionPurgeOperation$$InjectAdapter()
    {
        // Only a members key is given, with no provide key, so this binding injects fields into
        // existing objects and is not asked to create them.
        super(null, "members/com.elvifen.library.operation.purge.CollectionPurgeOperation", false,
            CollectionPurgeOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils",
            CollectionPurgeOperation.class, getClass().getClassLoader());
        supertype = (Binding<AbstractPurgeOperation>)linker.requestBinding("members/com.elvifen.library.operation.purge.AbstractPurgeOperation",
            CollectionPurgeOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into the members set, and the get set stays empty, because nothing here
        // is ever provided as a new instance.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionPurgeOperation object) {
        // This assignment reaches the field directly, so _fileUtils in CollectionPurgeOperation
        // has to stay non-private and in this package for this line to compile.
        object._fileUtils = _fileUtils.get();
        supertype.injectMembers(object);
    }
}
