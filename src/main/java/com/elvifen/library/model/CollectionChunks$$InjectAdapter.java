/*
 * Fills eight dependencies into a CollectionChunks that was already constructed, using Dagger's
 * members-injection contract. attach asks the Linker for one binding per field, keyed by the fully
 * qualified type name. getDependencies reports those same eight bindings so the graph can validate
 * and link them. injectMembers then copies each binding's current value into the matching
 * package-private field. attach must run before the other two methods, because until then every
 * binding field is null.
 */
package com.elvifen.library.model;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.operation.helpers.CollectionDependencyHelper;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.ExceptionUtils;
import com.elvifen.library.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter to inject the member fields of CollectionChunks.
 */
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks>
{
    /**
     * One binding per injected field of CollectionChunks. Each stays null until attach runs and is
     * read again on every injectMembers call.
     */
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<ExceptionUtils> _exceptionUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityFactory> _entityFactory;
    private Binding<EntitlementHelper> _entitlementHelper;
    
    /**
     * The null provide key with a "members/" key means this binding only fills fields and never
     * creates a CollectionChunks. Callers construct the object and pass it in; false marks the
     * binding as not a singleton.
     */
    public CollectionChunks$$InjectAdapter()
    {
        // Does not inject any constructors.
        super(null, "members/com.elvifen.library.model.CollectionChunks", false, CollectionChunks.class);
    }
    
    @SuppressWarnings({ "unchecked", "boxing" }) 
    @Override
    public void attach(Linker linker)
    {
        // Each request names CollectionChunks as the requiring class and resolves the key with
        // this adapter's class loader. The cast is unchecked because requestBinding returns a raw
        // Binding.
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", CollectionChunks.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elvifen.library.utils.HttpUtils", CollectionChunks.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", CollectionChunks.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", CollectionChunks.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", CollectionChunks.class, getClass().getClassLoader());
        _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.elvifen.library.utils.ExceptionUtils", CollectionChunks.class, getClass().getClassLoader());
        _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.elvifen.library.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementHelper", CollectionChunks.class, getClass().getClassLoader());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All eight go into the members-injection set and none into getBindings, since the fields
        // are set after construction rather than passed to a constructor.
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_exceptionUtils);
        injectMembersBindings.add(_helper);
        injectMembersBindings.add(_entitlementHelper);
    }
    
    @Override
    public void injectMembers(CollectionChunks object)
    {
        // Inject members on the constructor-instantiated object.
        
        object._entityFactory = _entityFactory.get();
        // get() is called again on every injection, so whether two CollectionChunks share an
        // instance depends on how that type is bound.
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityParser = _entityParser.get();
        object._databaseUtils = _databaseUtils.get();
        object._exceptionUtils = _exceptionUtils.get();
        object._helper = _helper.get();
        object._entitlementHelper = _entitlementHelper.get();
    }    
}
