package com.elvifen.library.collectionview.paywall;

import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<T>} implementation which provides
 * {@code PaywallDialogFragment} instances through its default constructor.
 * Injectable members of the type are injected after the instance is constructed.
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment>
    implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DatabaseUtils> _databaseUtils;

    public PaywallDialogFragment$$InjectAdapter() {
        // The keys are the fully qualified class name and its "members/" form, so moving or
        // renaming the class means updating both strings. false marks the binding as not a
        // singleton, so every get() builds a new fragment.
        super("com.elvifen.library.collectionview.paywall.PaywallDialogFragment", "members/com.elvifen.library.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
    }

    /**
     * Used internally link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key string must match the fully qualified name of the field's type for the linker
        // to resolve it.
        _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.elvifen.library.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
    }

    /**
     * Used internally to gather the set dependencies of a binding.
     * @param getBindings The getBindings to which any dependencies should be added.
     * @param injectMembersBindings The set of injectMembersBindings to which any injectable members should be added.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are field injections and the constructor takes no arguments, so nothing goes
        // into getBindings.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_databaseUtils);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the specified instance of
     * {@code PaywallDialogFragment}
     * @param object An instance of PaywallDialogFragment
     */
    @Override public void injectMembers(PaywallDialogFragment object) {
        // Requires attach to have run first; otherwise the bindings are null and this throws
        // NullPointerException.
        object._viewFactory = _viewFactory.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._databaseUtils = _databaseUtils.get();
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for {@code Provider<PaywallDialogFragment>}.
     * @return The fully provisioned instance.
     */
    @Override public PaywallDialogFragment get() {
        // A fresh fragment on every call, with fields set before it is returned.
        PaywallDialogFragment result = new PaywallDialogFragment();
        injectMembers(result);
        return result;
    }

}
