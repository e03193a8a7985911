/*
 * Turns the Application's activity lifecycle callbacks into signals that other code can subscribe
 * to. The constructor registers one inner listener with the application and creates eight signals
 * from the factory. Each callback dispatches the activity to the signal for that stage. The
 * created and save-instance-state stages first pair the activity with its Bundle. A resume fires
 * two signals in a fixed order. Getters return the started, resumed, paused and stopped signals
 * typed as plain Signal, so callers see that interface rather than SignalImpl.
 */
package com.elvifen.library.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elvifen.library.MainApplication;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {
    /**
     * Pairs an activity with the Bundle of its callback; for a first-time create Android passes a
     * null savedInstanceState, so bundle can be null.
     */
    public static class ActivityBundle {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
        // The listener is an inner class and reads the signal fields through this instance when a
        // callback arrives, not when it is registered, so registering it before the fields are
        // assigned still wires it to them.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        // createSignal is generic; each call's element type is inferred from the field it is
        // assigned to.
        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityStartedSignal() {
        return _activityStartedSignal;
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal() {
        return _activityStoppedSignal;
    }

    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Post-resumed is dispatched only after the resumed dispatch call returns, giving a
            // second phase for work that must follow the ordinary resume handlers.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // outState is the Bundle the activity is saving into, so subscribers can add their own
            // entries to it.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }
}
