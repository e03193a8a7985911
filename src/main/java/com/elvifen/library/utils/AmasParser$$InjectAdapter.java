/*
 * Dagger binding for AmasParser using field injection: get constructs the parser with its empty
 * constructor, and injectMembers then sets the JsonFactory and EntityFactory fields from bindings
 * that attach resolved by key. getDependencies reports both as members-injection dependencies.
 * attach must therefore run before get or injectMembers.
 */
package com.elvifen.library.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.elvifen.library.model.factory.EntityFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected or provided.
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements MembersInjector<AmasParser>, Provider<AmasParser> {
    private Binding<JsonFactory> _jsonFactory;
    private Binding<EntityFactory> _entityFactory;

    public AmasParser$$InjectAdapter() {
        // Singleton flag true, in step with @Singleton on AmasParser.
        super("com.elvifen.library.utils.AmasParser", "members/com.elvifen.library.utils.AmasParser", true, AmasParser.class);
    }

    @Override
    public void attach(Linker linker) {
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed as members dependencies because both are set on fields rather than passed to the
        // constructor.
        injectMembersBindings.add(_jsonFactory);
        injectMembersBindings.add(_entityFactory);
    }

    @Override
    public AmasParser get() {
        AmasParser result = new AmasParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AmasParser object) {
        // Direct field writes rely on the fields being package-private in the same package.
        object._jsonFactory = _jsonFactory.get();
        object._entityFactory = _entityFactory.get();
    }

}
