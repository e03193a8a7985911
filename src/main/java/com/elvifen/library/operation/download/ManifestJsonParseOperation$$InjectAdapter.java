/*
 * Fills the injected fields of ManifestJsonParseOperation through Dagger's binding API. attach
 * looks up one binding for each of the six services, plus a members binding for the Operation
 * superclass. getDependencies reports those same seven bindings so the graph can link and check
 * them. injectMembers reads each binding's instance into the matching package-visible field and
 * then lets the superclass binding fill the inherited fields. attach must run before
 * injectMembers, because every binding field stays null until it has run.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for {@link com.elvifen.library.operation.download.ManifestJsonParseOperation}
 */
@SuppressWarnings("rawtypes")
public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation>
        implements MembersInjector<ManifestJsonParseOperation> {
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementHelper> _entitlementHelper;
    /**
     * Members-only binding for Operation, requested under its "members/" key rather than a type
     * key, so fields declared on the superclass are injected as well.
     */
    private Binding<Operation> supertype;

    public ManifestJsonParseOperation$$InjectAdapter() {
        // A null provide key and a false singleton flag make this adapter a members injector only:
        // it never constructs the operation, which callers build with its own constructor and
        // inject afterwards.
        super(null, "members/com.elvifen.library.operation.download.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request names the operation class as the requester, which the linker can cite when
        // a binding is missing, and uses this adapter's class loader to resolve the key.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elvifen.library.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementHelper", ManifestJsonParseOperation.class, getClass().getClassLoader());
        // The trailing flags ask for a binding that need not have injections and may come from a
        // library, so linking does not fail if Operation itself declares no injectable fields.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.elvifen.library.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go into the members-injection set and none go into getBindings,
        // because this adapter only fills fields and never creates an instance.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestJsonParseOperation object) {
        // Fields declared on ManifestJsonParseOperation are set first; the superclass binding at
        // the end fills what Operation declares.
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementHelper = _entitlementHelper.get();
        supertype.injectMembers(object);
    }

}
