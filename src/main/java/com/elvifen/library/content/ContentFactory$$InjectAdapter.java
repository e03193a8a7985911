/*
 * Supplies ContentFactory instances to a Dagger object graph. attach asks the Linker for the
 * RendererFactory and SignalFactory bindings, getDependencies reports them to the graph, and get
 * builds a ContentFactory with its no-argument constructor and then fills its two fields through
 * injectMembers. attach must run before get or injectMembers, because until then the two binding
 * fields are null.
 */
package com.elvifen.library.content;

import com.elvifen.library.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

    public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
        private Binding<RendererFactory> _rendererFactory;
        private Binding<SignalFactory> _signalFactory;

        public ContentFactory$$InjectAdapter() {
            // The first two strings are the provide key and the members-injection key; true marks
            // the binding as a singleton, matching the @Singleton annotation on ContentFactory.
            super("com.elvifen.library.content.ContentFactory", "members/com.elvifen.library.content.ContentFactory", true, ContentFactory.class);
        }

        /**
         * Requests the bindings this binding depends on from the linker.
         */
        @Override public void attach(Linker linker) {
            _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elvifen.library.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
            _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
        }

        /**
         * Provides the sub-graph of this binding's dependencies.
         */
        @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Both bindings go into the members-injection set, not the get set, because
            // ContentFactory receives them through fields and not through constructor parameters.
            injectMembersBindings.add(_rendererFactory);
            injectMembersBindings.add(_signalFactory);
        }

        /**
         * Injects any member fields annotated with @Inject
         */
        @Override public void injectMembers(ContentFactory object) {
            // These fields are package-private, so the adapter must stay in the same package as
            // ContentFactory to assign them.
            object._rendererFactory = _rendererFactory.get();
            object._signalFactory = _signalFactory.get();
        }

        /**
         * Returns the fully injected instance.
         */
        @Override public ContentFactory get() {
            ContentFactory result = new ContentFactory();
            injectMembers(result);
            return result;
        }
    }
