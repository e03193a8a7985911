/*
 * Dagger members-injection binding for HtmlCardWebView. attach() resolves a binding for the
 * content lifecycle delegate factory and the members binding of the DpsAbstractWebView supertype.
 * getDependencies() reports both as member dependencies, and injectMembers() sets the field and
 * then runs the supertype's injection. The linker must call attach() before injectMembers(),
 * because both binding fields stay null until then.
 */
package com.elvifen.library.browseview.view;

import com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory;
import com.elvifen.library.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding with a reference to a member in a class
 */
public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView>
        implements MembersInjector<HtmlCardWebView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;

    private Binding<DpsAbstractWebView> supertype;

    public HtmlCardWebView$$InjectAdapter() {
        // A null provide key registers only member injection, so this binding never constructs the
        // view; false marks it as not a singleton.
        super(null, "members/com.elvifen.library.browseview.view.HtmlCardWebView", false,
                HtmlCardWebView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker
                .requestBinding("com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory",
                        HtmlCardWebView.class, getClass().getClassLoader());
        // The supertype is requested by its members key, so the fields it declares are injected
        // into the same object.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding(
                "members/com.elvifen.library.webview.DpsAbstractWebView", HtmlCardWebView.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(HtmlCardWebView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        supertype.injectMembers(object);
    }
}
