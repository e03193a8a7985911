/*
 * Supplies CollectionViewUtils instances for Dagger. attach looks up bindings for the four
 * injected services, and getDependencies reports them as members-injection dependencies. get and
 * injectMembers then copy each binding's value into the matching field. attach must run before get
 * or injectMembers, because the binding fields stay null until then.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the {@link CollectionViewUtils} class.
 */
public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils>
        implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
    /**
     * Bindings for the four instance fields. attach fills them, and every injectMembers call reads
     * them.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<OperationFactory> _operationFactory;
    private Binding<HttpUtils> _httpUtils;

    public CollectionViewUtils$$InjectAdapter() {
        // The two keys name the type for provision and for members injection. The true flag marks
        // the binding as a singleton, matching the annotation on the class.
        super("com.elvifen.library.collectionview.controller.CollectionViewUtils",
                "members/com.elvifen.library.collectionview.controller.CollectionViewUtils",
                true, CollectionViewUtils.class);
    }

    @Override
    public void attach(final Linker linker) {
        // Each request passes CollectionViewUtils.class as the requiring class, and passes this
        // adapter's class loader so the linker can load the named type.
        this._entityFactory =
                (Binding<EntityFactory>) linker.requestBinding(
                        "com.elvifen.library.model.factory.EntityFactory",
                        CollectionViewUtils.class, getClass().getClassLoader());
        this._settingsService =
                (Binding<SettingsService>) linker.requestBinding(
                        "com.elvifen.library.configuration.SettingsService",
                        CollectionViewUtils.class, getClass().getClassLoader());
        this._operationFactory =
                (Binding<OperationFactory>) linker.requestBinding(
                        "com.elvifen.library.operation.OperationFactory", CollectionViewUtils.class,
                        getClass().getClassLoader());
        this._httpUtils =
                (Binding<HttpUtils>) linker.requestBinding("com.elvifen.library.utils.HttpUtils",
                        CollectionViewUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(
            final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // All four go into the members-injection set and none into the get set, because they are
        // supplied through fields rather than constructor arguments.
        injectMembersBindings.add(this._entityFactory);
        injectMembersBindings.add(this._settingsService);
        injectMembersBindings.add(this._operationFactory);
        injectMembersBindings.add(this._httpUtils);
    }

    @Override
    public CollectionViewUtils get() {
        // The no-argument constructor runs first and the fields are filled next, so the instance
        // is never returned with its services unset.
        CollectionViewUtils result = new CollectionViewUtils();
        this.injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final CollectionViewUtils object) {
        // Each get call asks the dependency binding for its value. If attach has not run, the
        // binding is null and this line throws NullPointerException.
        object._entityFactory = this._entityFactory.get();
        object._settingsService = this._settingsService.get();
        object._operationFactory = this._operationFactory.get();
        object._httpUtils = this._httpUtils.get();
    }

}
