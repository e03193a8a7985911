/*
 * Connects CollectionActivity's @Inject fields to the Dagger 1 object graph. The constructor
 * registers the binding under two keys: a provide key and a "members/" key. attach() asks the
 * Linker for one binding per injected field, plus a members binding for DpsActivity, and
 * getDependencies() reports all of them. injectMembers() copies a value from each binding into the
 * matching field, then hands the same object to the superclass binding. attach() must have run
 * before injectMembers() or get(), because every binding field is null until then.
 */
package com.elvifen.library.collectionview;

import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.controller.CollectionViewUtils;
import com.elvifen.library.collectionview.controller.ViewControllerFactory;
import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.collectionview.gesture.DpsGestureListener;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.preflightview.PreflightModel;
import com.elvifen.library.push.PushService;
import com.elvifen.library.socialshare.SocialShareService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the fields of a class
 * to {@link javax.inject.Inject}-annotated members.  For a non-injectable class {@code Foo}, the
 * adapter {@code Foo$$InjectAdapter} can be used to inject {@code Foo}'s members without creating a
 * new instance.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements Provider<CollectionActivity>,
        MembersInjector<CollectionActivity> {
    private Binding<SocialShareService> _socialShareService;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<DpsGestureListener> _gestureListener;
    private Binding<ViewFactory> _viewFactory;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreflightModel> _preflightModel;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PushService> _pushService;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ChromeCustomization> _chromeCustomization;
    /**
     * Members-only binding for DpsActivity. It lets injectMembers() carry on up the class
     * hierarchy once this class's own fields are set, without creating a DpsActivity.
     */
    private Binding<DpsActivity> supertype;

    /**
     * The arguments are, in order: the provide key (the plain class name) and the
     * members-injection key (the same name with the "members/" prefix). Then false, which marks
     * the binding as not a singleton, so each get() builds a new activity. Last is
     * CollectionActivity.class, recorded as the object that required this binding.
     */
    public CollectionActivity$$InjectAdapter() {
        super("com.elvifen.library.collectionview.CollectionActivity", "members/com.elvifen.library.collectionview.CollectionActivity",
                false, CollectionActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to their dependency graph.
     */
    @Override public void attach(final Linker linker) {
        // Each dependency is named by its fully qualified class name, which serves as the key for
        // an unqualified type. CollectionActivity.class is recorded as the requester, and the
        // adapter's own class loader is used to load the named class. The cast only restores the
        // generic type that the Linker returns without it.
        _socialShareService = (Binding<SocialShareService>) linker.requestBinding("com.elvifen.library.socialshare.SocialShareService",
                                                                                 CollectionActivity.class, getClass().getClassLoader());
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elvifen.library.collectionview.controller.ViewControllerFactory",
                                                                                    CollectionActivity.class, getClass().getClassLoader());
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elvifen.library.content.RendererFactory",
                                                                            CollectionActivity.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elvifen.library.image.BitmapFactory",
                                                                        CollectionActivity.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor",
                                                                        CollectionActivity.class, getClass().getClassLoader());
        _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.elvifen.library.collectionview.gesture.DpsGestureDetector",
                                                                               CollectionActivity.class, getClass().getClassLoader());
        _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("com.elvifen.library.collectionview.gesture.DpsGestureListener",
                                                                               CollectionActivity.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elvifen.library.utils.factories.ViewFactory",
                                                                    CollectionActivity.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils",
                                                                    CollectionActivity.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService",
                                                                            CollectionActivity.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService",
                                                                                  CollectionActivity.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.elvifen.library.analytics.metrics.ReferralMetrics",
                                                                            CollectionActivity.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.CollectionViewUtils",
                                                                                    CollectionActivity.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils",
                                                                    CollectionActivity.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elvifen.library.auth.AuthenticationModel",
                                                                                    CollectionActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.elvifen.library.preflightview.PreflightModel",
                                                                          CollectionActivity.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elvifen.library.analytics.AnalyticsTracker",
                                                                              CollectionActivity.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils",
                                                                      CollectionActivity.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("com.elvifen.library.push.PushService",
                                                                    CollectionActivity.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.elvifen.library.analytics.SearchEvents",
                                                                      CollectionActivity.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elvifen.library.analytics.CollectionEvents",
                                                                              CollectionActivity.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization",
                                                                                    CollectionActivity.class, getClass().getClassLoader());
        // The superclass is requested by its "members/" key instead of a provide key, because only
        // field injection is wanted here, not a new DpsActivity. The two extra flags are
        // mustHaveInjections false and library true. They relax the checks so that DpsActivity is
        // not required to declare @Inject members of its own.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elvifen.library.utils.DpsActivity",
                                                                 CollectionActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Every dependency here is a field dependency, so all of them go into
        // injectMembersBindings and getBindings is left untouched. get() uses the no-argument
        // constructor, which needs nothing from the graph. Adding supertype makes DpsActivity's
        // members part of the same dependency check.
        injectMembersBindings.add(_socialShareService);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_gestureListener);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@link javax.inject.Inject} annotated fields in the given instance,
     * recursively up the superclass hierarchy.
     */
    @Override public void injectMembers(final CollectionActivity object) {
        // Each get() asks its binding for an instance at injection time, so scoped bindings hand
        // back their shared object and unscoped ones a fresh one. The fields are assigned
        // directly, which requires them to be visible from this package. DpsActivity's members are
        // injected last, after all of CollectionActivity's own fields.
        object._socialShareService = _socialShareService.get();
        object._controllerFactory = _controllerFactory.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._executor = _executor.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        object._viewFactory = _viewFactory.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._referralMetrics = _referralMetrics.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._authenticationModel = _authenticationModel.get();
        object._preflightModel = _preflightModel.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._networkUtils = _networkUtils.get();
        object._pushService = _pushService.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
        object._chromeCustomization = _chromeCustomization.get();
        supertype.injectMembers(object);
    }

    /**
     * Returns a newly-created {@link CollectionActivity} with its members injected.
     */
    @Override public CollectionActivity get() {
        // Construction goes through the public no-argument constructor, and injection follows.
        // Nothing is cached, so two calls return two separate activities.
        final CollectionActivity result = new CollectionActivity();
        injectMembers(result);
        return result;
    }
}
