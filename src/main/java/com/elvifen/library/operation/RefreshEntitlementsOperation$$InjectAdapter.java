/*
 * Dagger members injector for RefreshEntitlementsOperation. attach resolves bindings for
 * EntitlementService, LoggingService and the members of the Operation superclass. getDependencies
 * reports all three as member-injection dependencies. injectMembers assigns the two service fields
 * and then delegates to the superclass binding, so attach must run before it.
 */
package com.elvifen.library.operation;

import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements MembersInjector<RefreshEntitlementsOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<LoggingService> _loggingService;
    private Binding<Operation> supertype;

    public RefreshEntitlementsOperation$$InjectAdapter() {
        // The null provide key means this binding only fills fields; the operation itself is built
        // by its constructor from a content element.
        super(null, "members/com.elvifen.library.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
    }

    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService",
                RefreshEntitlementsOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elvifen.library.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
        // Requested as a library binding that need not have injections, so Operation may have no
        // injectable fields of its own.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.elvifen.library.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    public void injectMembers(RefreshEntitlementsOperation object) {
        object._entitlementService = _entitlementService.get();
        object._loggingService = _loggingService.get();
        supertype.injectMembers(object);
    }
}
