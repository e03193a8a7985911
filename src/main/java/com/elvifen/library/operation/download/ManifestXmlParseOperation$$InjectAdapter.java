/*
 * Dagger members-injection binding for ManifestXmlParseOperation. attach resolves a binding for
 * PurgeManager and the members binding of Operation, getDependencies reports both as
 * member-injection dependencies, and injectMembers assigns _purgeManager before handing the object
 * to the Operation binding so that the superclass's injected fields are filled as well. attach
 * must run before getDependencies or injectMembers, because both binding fields stay null until
 * then.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation>
        implements MembersInjector<ManifestXmlParseOperation>
{
    private Binding<PurgeManager> _purgeManager;
    private Binding<Operation> supertype;

    // @formatter:off
    public ManifestXmlParseOperation$$InjectAdapter() {
        // A null provide key with a "members/" key makes this a members-only binding that cannot
        // construct instances; false means it is not a singleton.
        super(
                null,
                "members/com.elvifen.library.operation.download.ManifestXmlParseOperation",
                false,
                ManifestXmlParseOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _purgeManager =
                (Binding<PurgeManager>) linker.requestBinding(
                        "com.elvifen.library.operation.purge.PurgeManager",
                        ManifestXmlParseOperation.class,
                        getClass().getClassLoader());
        // The trailing false lets Operation have no injectable members of its own, and true marks
        // the request as a library binding.
        supertype =
                (Binding<Operation>) linker.requestBinding(
                        "members/com.elvifen.library.operation.Operation",
                        ManifestXmlParseOperation.class,
                        getClass().getClassLoader(),
                        false,
                        true);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(supertype);
    }

    @Override public void injectMembers(ManifestXmlParseOperation object) {
        // The subclass field is set first; the superclass members are injected afterwards through
        // the supertype binding.
        object._purgeManager = _purgeManager.get();
        supertype.injectMembers(object);
    }
    // @formatter:on

}
