/*
 * Dagger members-injection binding for RefreshProductIdsOperation. attach asks the linker for five
 * service bindings and for the Operation members binding. getDependencies reports all six as
 * member-injection dependencies. injectMembers assigns the five @Inject fields from their bindings
 * and then lets the supertype binding fill Operation's own injected fields. attach must run before
 * the other two methods, since every binding field is null until it has.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation>
        implements MembersInjector<RefreshProductIdsOperation>
{
    private Binding<SettingsService> _settingsService;
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<Operation> supertype;

    // @formatter:off
    public RefreshProductIdsOperation$$InjectAdapter() {
        // The null provide key means this binding only injects members into an existing instance;
        // the operation itself is built with new and its Article argument.
        super(
                null,
                "members/com.elvifen.library.operation.download.RefreshProductIdsOperation",
                false,
                RefreshProductIdsOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each service is looked up by its fully qualified class name, with
        // RefreshProductIdsOperation given as the class that requires it.
        _settingsService =
                (Binding<SettingsService>) linker.requestBinding(
                        "com.elvifen.library.configuration.SettingsService",
                        RefreshProductIdsOperation.class,
                        getClass().getClassLoader());
        _httpUtils =
                (Binding<HttpUtils>) linker.requestBinding(
                        "com.elvifen.library.utils.HttpUtils",
                        RefreshProductIdsOperation.class,
                        getClass().getClassLoader());
        _loggingService =
                (Binding<LoggingService>) linker.requestBinding(
                        "com.elvifen.library.logging.LoggingService",
                        RefreshProductIdsOperation.class,
                        getClass().getClassLoader());
        _entityParser =
                (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
                        "com.elvifen.library.utils.EntityDeliveryServiceParser",
                        RefreshProductIdsOperation.class,
                        getClass().getClassLoader());
        _entitlementHelper =
                (Binding<EntitlementHelper>) linker.requestBinding(
                        "com.elvifen.library.entitlement.EntitlementHelper",
                        RefreshProductIdsOperation.class,
                        getClass().getClassLoader());
        // Requested by its "members/" key so that only field injection of the superclass is
        // performed; false lets Operation have no injectable members, and true marks a library
        // binding.
        supertype =
                (Binding<Operation>) linker.requestBinding(
                        "members/com.elvifen.library.operation.Operation",
                        RefreshProductIdsOperation.class,
                        getClass().getClassLoader(),
                        false,
                        true);
    }

    /**
     * All six bindings go into the members set and none into the first set, because this adapter
     * never constructs an instance.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(supertype);
    }

    /**
     * Each call to get() supplies the value assigned to the matching package-visible field, so the
     * field names here must match the operation's fields.
     */
    @Override public void injectMembers(RefreshProductIdsOperation object) {
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
        object._loggingService = _loggingService.get();
        object._entityParser = _entityParser.get();
        object._entitlementHelper = _entitlementHelper.get();
        // The superclass members are injected last, after the subclass's own fields.
        supertype.injectMembers(object);
    }
    // @formatter:on

}
