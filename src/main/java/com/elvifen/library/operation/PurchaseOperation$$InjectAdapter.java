/*
 * Dagger members injector that fills PurchaseOperation's two service fields and then injects the
 * fields of its Operation superclass. attach resolves the bindings by key, getDependencies reports
 * them to the graph, and injectMembers copies the resolved values into an existing object. attach
 * must therefore run before any injection.
 */
package com.elvifen.library.operation;

import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation> {
    private Binding<PurchasingService> _purchasingService;
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public PurchaseOperation$$InjectAdapter() {
        // The null provide key means this binding only fills fields and cannot construct the
        // class, which needs a product ID and an activity.
        super(null, "members/com.elvifen.library.operation.PurchaseOperation", false, PurchaseOperation.class);
    }

    public void attach(Linker linker) {
        _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.elvifen.library.purchasing.PurchasingService",
                PurchaseOperation.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService",
                PurchaseOperation.class, getClass().getClassLoader());
        // The trailing false and true request the superclass binding as not requiring injections
        // and as a library binding, so Operation need not declare injectable fields.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.elvifen.library.operation.Operation",
                PurchaseOperation.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purchasingService);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    public void injectMembers(PurchaseOperation object) {
        // Fields are assigned directly, which is why they are package-visible in
        // PurchaseOperation.
        object._purchasingService = _purchasingService.get();
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }
}
