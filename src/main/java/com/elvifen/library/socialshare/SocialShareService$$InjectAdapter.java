/*
 * Supplies SocialShareService instances to the Dagger object graph. attach looks up the bindings
 * for DeviceUtils and ArticleEvents, and getDependencies reports both as members-injection
 * dependencies. get builds a new instance and fills both fields through injectMembers. attach must
 * run before get or injectMembers, because both read the bindings it stores.
 */
package com.elvifen.library.socialshare;

import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ArticleEvents> _articleEvents;

    // Constructor for Binding.
    public SocialShareService$$InjectAdapter() {
        // The first key is used for provision and the second for members injection, and true marks
        // the binding as singleton-scoped, matching the @Singleton annotation on the service.
        super("com.elvifen.library.socialshare.SocialShareService", "members/com.elvifen.library.socialshare.SocialShareService", true, SocialShareService.class);
    }

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.elvifen.library.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into the members set rather than getBindings because the service has a no-arg
        // constructor and receives these as fields.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_articleEvents);
    }

    @Override
    public SocialShareService get() {
        SocialShareService result = new SocialShareService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SocialShareService object) {
        // The fields are package-private, so this class in the same package can assign them
        // directly.
        object._deviceUtils = _deviceUtils.get();
        object._articleEvents = _articleEvents.get();
    }
}
