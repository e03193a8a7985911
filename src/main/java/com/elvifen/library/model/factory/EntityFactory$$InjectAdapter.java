/*
 * Builds EntityFactory instances for the Dagger 1 object graph and fills their four injected
 * fields. The container calls attach first, which looks up a binding for each dependency by its
 * fully qualified key, then getDependencies so it can link those bindings, and only then get or
 * injectMembers. The four binding fields are the state shared between these steps and stay null
 * until attach has run.
 */
package com.elvifen.library.model.factory;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code EntityFactory}.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory> implements MembersInjector<EntityFactory>, Provider<EntityFactory> {

    private Binding<ObjectGraph> _applicationGraph;
    private Binding<OperationFactory> _operationFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<HttpUtils> _httpUtils;

    public EntityFactory$$InjectAdapter() {
        // The first key is used to provide instances and the second for members injection; true
        // marks the binding as a singleton, matching the @Singleton annotation on EntityFactory.
        super("com.elvifen.library.model.factory.EntityFactory", "members/com.elvifen.library.model.factory.EntityFactory", true, EntityFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", EntityFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elvifen.library.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members-injection set and none into the get set, because the
        // factory's constructor takes no arguments and every dependency arrives through a field.
        injectMembersBindings.add(_applicationGraph);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
    }

    @Override
    public EntityFactory get() {
        EntityFactory result = new EntityFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EntityFactory object) {
        // These fields have no access modifier on EntityFactory, which is why this binding sits in
        // the same package.
        object._applicationGraph = _applicationGraph.get();
        object._operationFactory = _operationFactory.get();
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
    }

}
