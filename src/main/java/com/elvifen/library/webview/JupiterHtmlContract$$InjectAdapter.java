package com.elvifen.library.webview;

import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class that can perform injections for instances of {@link com.elvifen.library.webview.JupiterHtmlContract}.
 *
 */
public final class JupiterHtmlContract$$InjectAdapter extends Binding<JupiterHtmlContract> implements MembersInjector<JupiterHtmlContract> {

    /**
     * This stays null until attach() runs.
     */
    private Binding<ThreadUtils> _threadUtils;

    public JupiterHtmlContract$$InjectAdapter() {
        // No provider key and not a singleton, so this binding only injects an existing instance
        // and never constructs one.
        super(null, "members/com.elvifen.library.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
    }

    /**
     * Attach method for this Binding
     *
     * @param linker container of Bindings
     */
    @Override
    public void attach(Linker linker) {
        // Looks up ThreadUtils by its fully qualified class name.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
    }

    /**
     * populates the Set of bindings that require injection.
     *
     * @param getBindings set of bindings that can be injected into
     * @param injectMembersBindings set of bindings that require injections of their members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Declares ThreadUtils as this binding's only dependency.
        injectMembersBindings.add(_threadUtils);
    }

    /**
     * injects any {@link javax.inject.Inject} annotated fields in the given instance.
     *
     * @param object     An object whose members should be injected.
     */
    @Override
    public void injectMembers(JupiterHtmlContract object) {
        // Requires attach() to have run first, or _threadUtils is still null here.
        object._threadUtils = _threadUtils.get();
    }

}
