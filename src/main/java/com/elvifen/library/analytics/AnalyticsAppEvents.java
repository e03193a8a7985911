/*
 * Turns activity lifecycle signals into app-level analytics actions. The constructor injects its
 * own fields, builds AppMetrics from the project id and subscribes two handlers. The start/resume
 * handler records the activity's class name. On the first dispatch after construction, or after
 * every activity has left, it sends AppStartup, preceded by AppInstall and RegisterPush if
 * trackInstall was called. The pause/stop handler removes the name. When the list becomes empty it
 * re-arms the startup flag and sends AppSentToBackground. activityCreated reports the application
 * launch once.
 */
package com.elvifen.library.analytics;

import android.app.Activity;
import android.content.Context;

import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.metrics.AppMetrics;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppEvents
{
    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    AnalyticsTracker _tracker;
    @Inject
    SettingsService _settingsService;

    /**
     * Starts true, so the first start or resume after construction sends AppStartup.
     */
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);
    /**
     * Set by trackInstall and consumed by the next startup dispatch; if AppStartup has already
     * gone out, the install actions wait until the app comes back from the background.
     */
    private boolean _needsInstall = false;

    private final AppMetrics _appMetrics;
    /**
     * Holds class names and not activities, and may hold duplicates: a started-then-resumed
     * activity A gives [A, A], pausing gives [A], stopping gives [], and only that last step sends
     * AppSentToBackground.
     */
    private final List<String> _startedActivities;

    @Inject
    public AnalyticsAppEvents()
    {
        // The fields must be set before the lines below read _settingsService and
        // _activityLifecycleService, so the constructor injects itself rather than waiting for the
        // adapter.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _appMetrics = new AppMetrics(_settingsService.getProjectId());
        _startedActivities = new LinkedList<String>();

        // Setup the listeners for activity lifecycle events.
        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);

        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    public void activityCreated(Context applicationContext)
    {
        // getAndSet lets only the first call reach the tracker, so the context passed first is the
        // one used and later calls do nothing.
        if (_needsContext.getAndSet(false))
        {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }

    public void trackInstall()
    {
        _needsInstall = true;
    }

    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Forwarded outside the lock on every start and resume, not just on startup.
            _tracker.onActivityResume(activity);

            synchronized (_startedActivities)
            {
                _startedActivities.add(activity.getLocalClassName());
                // Testing the flag inside the lock means only one dispatch per foreground period
                // sends the startup actions.
                if (_shouldDispatchStartupEvent.getAndSet(false))
                {
                    // One map is shared by up to three actions, so anything the tracker adds to it
                    // for one action is still present for the next.
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    if (_needsInstall)
                    {
                        _tracker.trackAction("AppInstall", stateObject);
                        _tracker.trackAction("RegisterPush", stateObject);
                        _needsInstall = false;
                    }
                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            _tracker.onActivityPause();

            synchronized (_startedActivities)
            {
                // remove drops a single matching entry, and a name that is not in the list leaves
                // it unchanged.
                _startedActivities.remove(activity.getLocalClassName());
                if (_startedActivities.size() == 0)
                {
                    _shouldDispatchStartupEvent.set(true);

                    Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };
}
