/*
 * Dagger binding that builds ExternalIntentHandler instances and fills their analytics tracker,
 * file helper and URI helper fields. attach must run first: it resolves the three dependency
 * bindings that injectMembers later reads. getDependencies reports those bindings to the graph,
 * and get constructs a handler and then injects it.
 */
package com.elvifen.library.utils;

import com.elvifen.library.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing injection of fields into {@link ExternalIntentHandler}.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
        implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
    private Binding<AnalyticsTracker> _tracker;
    private Binding<FileUtils> _fileUtils;
    private Binding<UriUtils> _uriUtils;

    public ExternalIntentHandler$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching the @Singleton annotation
        // on the handler.
        super("com.elvifen.library.utils.ExternalIntentHandler", "members/com.elvifen.library.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified class name, with the handler class
        // given as the requester.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", ExternalIntentHandler.class, getClass().getClassLoader());
        _uriUtils = (Binding<UriUtils>) linker.requestBinding("com.elvifen.library.utils.UriUtils", ExternalIntentHandler.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into injectMembersBindings because they are used only for field injection,
        // not as constructor arguments.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_uriUtils);
    }

    @Override
    public ExternalIntentHandler get() {
        ExternalIntentHandler result = new ExternalIntentHandler();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ExternalIntentHandler object) {
        // Reads the bindings stored by attach, so calling this before attach fails on null fields.
        object._tracker = _tracker.get();
        object._fileUtils = _fileUtils.get();
        object._uriUtils = _uriUtils.get();
    }

}
