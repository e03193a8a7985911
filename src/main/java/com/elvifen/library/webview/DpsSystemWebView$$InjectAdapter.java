/*
 * Dagger 1 members-injection adapter for DpsSystemWebView. attach asks the Linker for one binding
 * per injected dependency and one for the members of SystemWebView. getDependencies reports all
 * eight bindings as members-injection dependencies. injectMembers copies an instance from each of
 * the seven dependency bindings into the view's fields, then passes the view on to the superclass
 * binding. attach must run before injectMembers, because every binding field stays null until it
 * does.
 */
package com.elvifen.library.webview;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * A binding represents a single mapping from a key to an instance of its type.
 * For members/com.elvifen.library.webview.DpsSystemWebView
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements MembersInjector<DpsSystemWebView> {
    /**
     * Set only by attach; each one supplies the value for the view field of the same name.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<DpsGestureDetector> _centralGestureDetector;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    /**
     * Injects any fields or methods declared on SystemWebView, so those members are filled as well
     * as the ones declared on DpsSystemWebView.
     */
    private Binding<SystemWebView> supertype;

    public DpsSystemWebView$$InjectAdapter() {
        // The null provide key means this binding can inject an existing object but never
        // construct one. The members key names the type, false marks it as not a singleton, and
        // the class is recorded as the requirer.
        super(null, "members/com.elvifen.library.webview.DpsSystemWebView", false, DpsSystemWebView.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is a fully qualified type name. DpsSystemWebView is passed as the requester and
        // the adapter's own class loader is used to resolve the key.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", DpsSystemWebView.class, getClass().getClassLoader());
        _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.elvifen.library.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", DpsSystemWebView.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", DpsSystemWebView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", DpsSystemWebView.class, getClass().getClassLoader());
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.elvifen.library.web.WebViewUtils", DpsSystemWebView.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", DpsSystemWebView.class, getClass().getClassLoader());
        // The members key and the two extra flags ask for a library binding that need not declare
        // any injections of its own, so a superclass with no @Inject members still links.
        supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the dependencies of this binding to {@code getBindings} or
     * {@code injectMembersBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only injectMembersBindings is filled and getBindings is left untouched, because this
        // adapter never constructs a DpsSystemWebView and has no constructor dependencies.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@code @Inject} fields and methods in {@code object}, and its
     * supertypes.
     */
    @Override
    public void injectMembers(DpsSystemWebView object) {
        // get() is called once per field on every injection, so whether views share an instance
        // depends on how each dependency is scoped.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._webViewUtils = _webViewUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        // The superclass members are injected last, after all seven fields of this class are set.
        supertype.injectMembers(object);
    }
}
