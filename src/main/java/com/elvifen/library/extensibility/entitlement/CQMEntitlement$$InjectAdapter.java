/*
 * Dagger binding for CQMEntitlement. attach fills the four service bindings and the
 * CQMCordovaPlugin members binding. getDependencies lists all five as member-injection
 * dependencies so the linker resolves them. get builds an instance and runs injectMembers, which
 * assigns the four fields from their bindings and then defers to the superclass injector. attach
 * must run first, because the other methods read the fields it sets.
 */
package com.elvifen.library.extensibility.entitlement;

import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CQMEntitlement$$InjectAdapter extends Binding<CQMEntitlement> implements Provider<CQMEntitlement>, MembersInjector<CQMEntitlement> {
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<PurchasingService> _purchasingService;
    private Binding<CQMCordovaPlugin> supertype;

    public CQMEntitlement$$InjectAdapter() {
        // Passes the provide key, the members/ key, false so that each get call constructs a fresh
        // CQMEntitlement, and the class that requires it.
        super("com.elvifen.library.extensibility.entitlement.CQMEntitlement", "members/com.elvifen.library.extensibility.entitlement.CQMEntitlement", false, CQMEntitlement.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", CQMEntitlement.class, getClass().getClassLoader());
        this._purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.elvifen.library.purchasing.PurchasingService", CQMEntitlement.class, getClass().getClassLoader());
        this._executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", CQMEntitlement.class, getClass().getClassLoader());
        this._databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", CQMEntitlement.class, getClass().getClassLoader());
        // The false and true flags apply to the superclass members binding; CQMCordovaPlugin
        // declares no @Inject fields of its own.
        this.supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.elvifen.library.extensibility.CQMCordovaPlugin", CQMEntitlement.class, getClass().getClassLoader(), false, true);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this._purchasingService);
        injectMembersBindings.add(this._executor);
        injectMembersBindings.add(this._databaseUtils);
        injectMembersBindings.add(this.supertype);
    }

    @Override // javax.inject.Provider, dagger.internal.Binding
    public CQMEntitlement get() {
        // Uses the no-argument constructor, so the injected fields are still null until
        // injectMembers runs on the next line.
        CQMEntitlement result = new CQMEntitlement();
        injectMembers(result);
        return result;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(CQMEntitlement object) {
        object._entitlementService = this._entitlementService.get();
        object._purchasingService = this._purchasingService.get();
        object._executor = this._executor.get();
        object._databaseUtils = this._databaseUtils.get();
        // The superclass members are injected last, after this class's four fields.
        this.supertype.injectMembers(object);
    }
}
