/*
 * Dagger binding for the FCM listener service. attach looks up the PushService binding and the
 * members binding of FirebaseMessagingService, and getDependencies reports both as
 * members-injection dependencies. injectMembers fills _pushService and then lets the superclass
 * binding inject inherited members. get builds the service with its no-argument constructor and
 * runs the same injection. attach must run before get or injectMembers, because both binding
 * fields stay null until it assigns them.
 */
package com.elvifen.library.push;

import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsFcmListenerService$$InjectAdapter extends Binding<DpsFcmListenerService>
        implements MembersInjector<DpsFcmListenerService>, Provider<DpsFcmListenerService> {
    private Binding<PushService> _pushService;
    private Binding<FirebaseMessagingService> supertype;
    /**
     * The false flag marks the binding as not singleton, so each get returns a new service
     * instance.
     */
    public DpsFcmListenerService$$InjectAdapter() {
        super("com.elvifen.library.push.DpsFcmListenerService",
                "members/com.elvifen.library.push.DpsFcmListenerService", false,
                DpsFcmListenerService.class);
    }

    @Override
    public void attach(Linker linker) {
        _pushService = (Binding<PushService>) linker.requestBinding(
                "com.elvifen.library.push.PushService",
                DpsFcmListenerService.class, getClass()
                        .getClassLoader());

        supertype = (Binding<FirebaseMessagingService>) linker.requestBinding(
                "members/com.google.firebase.messaging.FirebaseMessagingService", DpsFcmListenerService.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DpsFcmListenerService get() {
        DpsFcmListenerService result = new DpsFcmListenerService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsFcmListenerService object) {
        object._pushService = _pushService.get();
        supertype.injectMembers(object);
    }
}
