/*
 * Supplies and field-injects DynamicContent instances for Dagger's linker. attach must run first:
 * it resolves the SignalFactory binding and the ContentElement members binding that get and
 * injectMembers dereference, so calling either before attach would fail on null fields.
 * getDependencies reports both bindings as members-injection dependencies. get builds the object
 * with the no-argument constructor and then injects it.
 */
package com.elvifen.library.model;

import com.elvifen.library.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated Dagger injection adapter that fulfills the members injection requirements of DynamicContent.
 */
public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements Provider<DynamicContent>, MembersInjector<DynamicContent> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<ContentElement> supertype;

    public DynamicContent$$InjectAdapter() {
        // Keys name the provided type and its members-injection entry; false makes each get()
        // build a new instance, not a singleton.
        super("com.elvifen.library.model.DynamicContent<T>", "members/com.elvifen.library.model.DynamicContent", false,
                DynamicContent.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory",
                DynamicContent.class, getClass().getClassLoader());
        // The "members/" key requests only ContentElement's field injection, not a provider, so
        // the superclass fields are filled on this same object.
        supertype = (Binding<ContentElement>) linker.requestBinding("members/com.elvifen.library.model.ContentElement",
                DynamicContent.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DynamicContent get() {
        DynamicContent result = new DynamicContent();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DynamicContent object) {
        object._signalFactory = _signalFactory.get();
        // The own field is set first, then the superclass's injected fields; both must be done
        // before the object is used.
        supertype.injectMembers(object);
    }
}
