package com.elvifen.library.collectionview.pinning;

import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<T>} implementation which provides
 * {@code PinCollectionDialogFragment} instances through its default constructor.
 * Injectable members of the type are injected after the instance is constructed.
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment>
    implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
    private Binding<PinManager> _pinManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;

    public PinCollectionDialogFragment$$InjectAdapter() {
        // The keys are the fully qualified class name and its "members/" form, so moving or
        // renaming the class means updating both strings. false marks the binding as not a
        // singleton.
        super("com.elvifen.library.collectionview.pinning.PinCollectionDialogFragment", "members/com.elvifen.library.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
    }

    /**
     * Used internally link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key string must match the fully qualified name of the field's type for the linker
        // to resolve it.
        _pinManager = (Binding<PinManager>)linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
    }

    /**
     * Used internally to gather the set dependencies of a binding.
     * @param getBindings The getBindings to which any dependencies should be added.
     * @param injectMembersBindings The set of injectMembersBindings to which any injectable members should be added.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are field injections and the constructor takes no arguments, so nothing goes
        // into getBindings.
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the specified instance of
     * {@code PinCollectionDialogFragment}
     * @param object An instance of PinCollectionDialogFragment
     */
    @Override public void injectMembers(PinCollectionDialogFragment object) {
        // Requires attach to have run first, or the bindings are null.
        object._pinManager = _pinManager.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for {@code Provider<PinCollectionDialogFragment>}.
     * @return The fully provisioned instance.
     */
    @Override public PinCollectionDialogFragment get() {
        // The constructor already injects through the application graph, so the fields are
        // assigned once there and once again by injectMembers.
        PinCollectionDialogFragment result = new PinCollectionDialogFragment();
        injectMembers(result);
        return result;
    }

}
