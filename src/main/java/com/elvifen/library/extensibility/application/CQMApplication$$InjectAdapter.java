/*
 * Dagger binding for CQMApplication. attach resolves the PushService binding and the members
 * binding of CQMCordovaPlugin. getDependencies reports both as member-injection dependencies. get
 * and injectMembers set _pushService and then hand the object to the supertype injector. attach
 * must run before get or injectMembers, because both read the bindings it fills.
 */
package com.elvifen.library.extensibility.application;

import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.push.PushService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CQMApplication$$InjectAdapter extends Binding<CQMApplication> implements Provider<CQMApplication>, MembersInjector<CQMApplication> {
    private Binding<PushService> _pushService;
    private Binding<CQMCordovaPlugin> supertype;

    public CQMApplication$$InjectAdapter() {
        // Passes the provide key, the members/ key used for field-only injection, false so it is
        // not a singleton, and the class that requires it.
        super("com.elvifen.library.extensibility.application.CQMApplication", "members/com.elvifen.library.extensibility.application.CQMApplication", false, CQMApplication.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        this._pushService = (Binding<PushService>) linker.requestBinding("com.elvifen.library.push.PushService", CQMApplication.class, getClass().getClassLoader());
        // The false and true flags apply to the superclass members binding; CQMCordovaPlugin
        // declares no @Inject fields of its own.
        this.supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.elvifen.library.extensibility.CQMCordovaPlugin", CQMApplication.class, getClass().getClassLoader(), false, true);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._pushService);
        injectMembersBindings.add(this.supertype);
    }

    @Override // javax.inject.Provider, dagger.internal.Binding
    public CQMApplication get() {
        CQMApplication result = new CQMApplication();
        injectMembers(result);
        return result;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(CQMApplication object) {
        object._pushService = this._pushService.get();
        // The superclass members are injected after this class's own field.
        this.supertype.injectMembers(object);
    }
}
