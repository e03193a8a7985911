/*
 * Injects a DynamicContentPurgeOperation in two passes: first its own FileUtils field from the
 * binding resolved in attach, then whatever AbstractPurgeOperation declares, through the supertype
 * members binding. attach has to run first, since injectMembers calls get and injectMembers on
 * those bindings.
 */
package com.elvifen.library.operation.purge;

import com.elvifen.library.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DynamicContentPurgeOperation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting annotated fields ({@link #injectMembers(DynamicContentPurgeOperation)})
 * <li>Delegating to the superclass at {@link AbstractPurgeOperation}
 * </ul>
 *
 */
public final class DynamicContentPurgeOperation$$InjectAdapter
    extends Binding<DynamicContentPurgeOperation>
    implements MembersInjector<DynamicContentPurgeOperation>
{
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public DynamicContentPurgeOperation$$InjectAdapter()
    {
        super(null, "members/com.elvifen.library.operation.purge.DynamicContentPurgeOperation", false,
            DynamicContentPurgeOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // The FileUtils binding is looked up by the fully qualified class name, and
        // DynamicContentPurgeOperation is passed as the class that requires it.
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.elvifen.library.utils.FileUtils",
            DynamicContentPurgeOperation.class, getClass().getClassLoader());
        // This asks for the superclass's members binding rather than a provider, so superclass
        // fields are filled into the same object.
        supertype = (Binding<AbstractPurgeOperation>)linker.requestBinding("members/com.elvifen.library.operation.purge.AbstractPurgeOperation",
            DynamicContentPurgeOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentPurgeOperation object) {
        // The own field is set before the superclass pass. The direct assignment is why
        // DynamicContentPurgeOperation keeps _fileUtils package-visible.
        object._fileUtils = _fileUtils.get();
        supertype.injectMembers(object);
    }
}
