/*
 * Supplies PagedChunk instances to a Dagger 1 object graph and fills the eight @Inject instance
 * fields of existing ones. attach resolves one Binding per dependency through the Linker, keyed by
 * fully qualified type name. getDependencies reports those same bindings as members-injection
 * dependencies for graph checks. get builds a new PagedChunk and calls injectMembers, which copies
 * each binding's current value into the matching package-visible field. attach must run before get
 * or injectMembers, because the binding fields stay null until then.
 */
package com.elvifen.library.model;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.ExceptionUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PagedChunk}'s members.
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> {
    /**
     * Each field holds the linked binding for the PagedChunk field of the same name; all stay null
     * until attach runs.
     */
    private Binding<ExceptionUtils> _exceptionUtils;
    private Binding<EntityFactory> _entityFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntitlementHelper> _entitlementHelper;

    public PagedChunk$$InjectAdapter() {
        // The arguments are the provide key, the members key (prefixed members/), false so the
        // binding is not a singleton, and PagedChunk.class as the class that requires it.
        super("com.elvifen.library.model.PagedChunk", "members/com.elvifen.library.model.PagedChunk", false, PagedChunk.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request passes PagedChunk as the requiring class and this adapter's class loader
        // for loading the requested type; the cast matches the type named in the key.
        _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.elvifen.library.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", PagedChunk.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementHelper", PagedChunk.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight go to injectMembersBindings and none to getBindings, since PagedChunk is built
        // with its no-argument constructor and needs nothing at construction time.
        injectMembersBindings.add(_exceptionUtils);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_entitlementHelper);
    }

    /**
     * Returns a fully-injected instance of this binding's type.
     */
    @Override
    public PagedChunk get() {
        // A new instance on every call; the no-argument constructor marks it as already persisted,
        // so persist writes nothing until one of its fields changes.
        PagedChunk result = new PagedChunk();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying its dependencies.
     */
    @Override
    public void injectMembers(PagedChunk object) {
        // Each get() asks the linked binding for its value at this moment; the order of these
        // assignments doesn't matter because none of them reads another field.
        object._exceptionUtils = _exceptionUtils.get();
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
        object._entityParser = _entityParser.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
        object._entitlementService = _entitlementService.get();
        object._entitlementHelper = _entitlementHelper.get();
    }
}
